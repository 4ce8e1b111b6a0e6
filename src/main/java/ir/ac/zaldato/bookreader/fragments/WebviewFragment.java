package ir.ac.zaldato.bookreader.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.ac.zaldato.bookreader.tools.WebUtil;

/**
 * Shows a server page (payment, wallet charge, a review) in a WebView: argument "url", and each
 * long argument (userId, pId, hh_ProductID, hh_UserID) goes on the query string.
 */
public class WebviewFragment extends BaseFragment {
    WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl(getArguments()));
        return webView;
    }

    static String getUrl(Bundle args) {
        Uri.Builder builder = Uri.parse(WebUtil.serverUrl(args.getString("url"))).buildUpon();
        for (String key : new String[]{"userId", "pId", "hh_ProductID", "hh_UserID"}) {
            if (args.containsKey(key))
                builder.appendQueryParameter(key, "" + args.getLong(key));
        }
        return builder.build().toString();
    }
}
