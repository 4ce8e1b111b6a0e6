/*
 * The WebView that shows one section of the book in the WebView reader (fragment_page_content).
 */
package ir.ac.zaldato.epubreader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MWebView extends WebView {

    public MWebView(Context context) {
        super(context);
    }

    public MWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
