/*
 * Stand-in for the HtmlSpanner library (net.nightwhistler.htmlspanner), which no registry here
 * serves. It turns HTML into a Spanned: jsoup keeps the body (head, scripts and styles left out)
 * and Android's Html.fromHtml builds the spans; an <img> becomes an ImageSpan whose source is the
 * src attribute, for the caller to fill.
 */
package ir.ac.zaldato.epubreader.htmlspanner;

import android.text.Html;
import android.text.Spanned;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlSpanner {

    public Spanned fromHtml(String html) {
        Document doc = Jsoup.parse(html);
        doc.select("script, style").remove();
        return Html.fromHtml(doc.body().html(), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The stand-in applies no style sheet: the text and its spans are those of fromHtml(html).
     */
    public Spanned fromHtml(String html, String css) {
        return fromHtml(html);
    }
}
