/*
 * One section of the book in a WebView, for MyPagerAdapter: argument "ind" is the section's spine
 * index, "addr" the address its links are resolved against. The section's page comes from the
 * EpubReaderActivity's EpubInfo.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ir.ac.zaldato.epubreader.EpubReaderActivity;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.ac.zaldato.epubreader.widget.MWebView;

public class EpubViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String addr = requireArguments().getString("addr");
        int ind = requireArguments().getInt("ind");
        MWebView webView = new MWebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        EpubInfo epub = ((EpubReaderActivity) requireActivity()).epubInfo;
        webView.loadDataWithBaseURL("file://" + addr, epub.GetPageHtml(ind), "text/html", "utf-8", null);
        return webView;
    }
}
