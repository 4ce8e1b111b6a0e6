/*
 * Run after a long press on a section's WebView: asks the page's script (assets/script.js) to
 * select the word at the touched point, x and y in dp; the script reports the selection through
 * Android.SelectionChanged.
 */
package ir.ac.zaldato.epubreader.action;

import ir.ac.zaldato.epubreader.widget.MWebView;

public class WebViewSelectAction implements Runnable {

    private final MWebView webView;
    private int x, y;

    public WebViewSelectAction(MWebView webView) {
        this.webView = webView;
    }

    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        webView.loadUrl("javascript: selectWordAt(" + x + ", " + y + ")");
    }
}
