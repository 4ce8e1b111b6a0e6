/*
 * Shows selectable text in an AppCompatTextView and holds a page StaticLayout that callers set and
 * read. It can turn HTML into a Spanned with HtmlSpanner and persist the result as three files in
 * the app's files directory: the raw HTML, a JSON array describing each span, and the plain text.
 * It can later rebuild a SpannableStringBuilder from the span and text files alone. Spans are
 * keyed by their simple class name, so the save and load switches must list the same names.
 */
package ir.ac.zaldato.epubreader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import ir.ac.zaldato.epubreader.htmlspanner.FontFamily;
import ir.ac.zaldato.epubreader.htmlspanner.HtmlSpanner;
import ir.ac.zaldato.epubreader.htmlspanner.spans.AlignNormalSpan;
import ir.ac.zaldato.epubreader.htmlspanner.spans.CenterSpan;
import ir.ac.zaldato.epubreader.htmlspanner.spans.FontFamilySpan;
import ir.ac.zaldato.epubreader.htmlspanner.spans.VerticalMarginSpan;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.FileUtils;
import ir.misalia.tools.utils.ScreenUtils;

import java.io.File;

public class WebTextView extends AppCompatTextView {

    /**
     * Set up in init with 16sp, black, antialiasing and the default cached typeface.
     */
    TextPaint paint;
    public int pageIndex = 0;
    Layout layout;
    EpubInfo epubInfo;
    HtmlSpanner spanner;
    /**
     * Only stored and returned here; setPageLayout is the sole way it changes.
     */
    private StaticLayout pageLayout;

    public WebTextView(Context context) {
        super(context);
        init(null);
    }

    public WebTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WebTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * The same setup runs for all three constructors; the attributes argument is not read.
     */
    private void init(AttributeSet attrs) {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ScreenUtils.spToPx(16));
        paint.setColor(Color.BLACK);
        paint.setTypeface(FontCache.Default(getContext()));

        setTextIsSelectable(true);
    }

    /**
     * Converts the HTML, then records each span as a JSON object with start, end and type plus
     * type-specific fields. For example, a RelativeSizeSpan of 1.5 over characters 0–12 becomes
     * {"start":0,"end":12,"type":"RelativeSizeSpan","size":1.5}.
     */
    private Spanned saveSpanned(String html) {
        Spanned spanned = new HtmlSpanner().fromHtml(html);

        Object[] objectSpans = spanned.getSpans(0, spanned.length(), Object.class);

        JSONArray arr = new JSONArray();
        for (Object objSpan : objectSpans) {
            // Matching on the simple name means a subclass of a listed span type falls through the
            // switch and gets only start, end and type.
            String clz = objSpan.getClass().getSimpleName();
            int start = spanned.getSpanStart(objSpan);
            int end = spanned.getSpanEnd(objSpan);

            JSONObject jobj = new JSONObject();
            jobj.putOpt("start", start);
            jobj.putOpt("end", end);
            jobj.putOpt("type", clz);

            switch (clz) {
                case "AlignNormalSpan":
                    AlignNormalSpan ans = (AlignNormalSpan) objSpan;
                    jobj.putOpt("align", ans.getAlignment().name());
                    break;
                case "CenterSpan":
                    CenterSpan cs = (CenterSpan) objSpan;
                    jobj.putOpt("align", cs.getAlignment().name());
                    break;
                case "FontFamilySpan":
                    FontFamilySpan ffs = (FontFamilySpan) objSpan;
                    jobj.putOpt("font", ffs.getFamily());
                    jobj.putOpt("bold", ffs.isBold());
                    jobj.putOpt("italic", ffs.isItalic());
                    break;
                case "ImageSpan":
                    ImageSpan span = (ImageSpan) objSpan;


                    break;
                case "RelativeSizeSpan":
                    RelativeSizeSpan rss = (RelativeSizeSpan) objSpan;
                    jobj.putOpt("size", rss.getSizeChange());
                    break;
                case "VerticalMarginSpan":
                    VerticalMarginSpan vms = (VerticalMarginSpan) objSpan;
                    // abs and factor are written only when non-null, so the loader's -1 defaults
                    // mark a value that was never stored.
                    if (vms.getAbsolute() != null)
                        jobj.putOpt("abs", vms.getAbsolute());
                    if (vms.getFactor() != null)
                        jobj.putOpt("factor", vms.getFactor());
                    break;
            }
            arr.put(jobj);
        }

        // The file names are fixed, so each call overwrites the previously saved document.
        FileUtils.writeFile(getContext().getFilesDir() + "/html", html);
        FileUtils.writeFile(getContext().getFilesDir() + "/spans", arr.toString());
        FileUtils.writeFile(getContext().getFilesDir() + "/text", spanned.toString());

        return spanned;
    }

    /**
     * Reads the span array, appends the saved text, and reapplies each span at its recorded range.
     * Any exception stops the rebuild, and whatever has been built so far is returned; the result
     * is empty if the failure happens before the text is appended.
     */
    private Spanned loadSpanned() {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        File spans = new File(getContext().getFilesDir() + "/spans");
        File text = new File(getContext().getFilesDir() + "/text");
        try {
            JSONArray arr = new JSONArray(FileUtils.readFile(spans,"utf-8").toString());
            sb.append(FileUtils.readFile(text,"utf-8"));

            int spanLength = arr.length();

            for (int i = 0; i < spanLength; i++) {
                JSONObject jobj = arr.getJSONObject(i);
                Object span = null;
                String type = jobj.optString("type");

                // -1 stands in for a missing position.
                int start = jobj.optInt("start", -1);
                int end = jobj.optInt("end", -1);

                switch (type) {
                    case "AlignNormalSpan":
                        span = new AlignNormalSpan();
                        break;
                    case "CenterSpan":
                        span = new CenterSpan();
                        break;
                    case "FontFamilySpan":
                        // Only the family name is persisted, so the font is rebuilt with the
                        // default cached typeface.
                        FontFamily font = new FontFamily(jobj.optString("font"), FontCache.Default(getContext()));

                        span = new FontFamilySpan(font);

                        ((FontFamilySpan) span).setBold(jobj.optBoolean("bold", false));
                        ((FontFamilySpan) span).setItalic(jobj.optBoolean("italic", false));
                        break;
                    case "ImageSpan":


                        break;
                    case "RelativeSizeSpan":
                        // Without a default, optDouble yields NaN when "size" is absent.
                        span = new RelativeSizeSpan((float) jobj.optDouble("size"));
                        break;
                    case "VerticalMarginSpan":
                        float factor = (float) jobj.optDouble("factor", -1);
                        int abs = jobj.optInt("abs", -1);
                        // An absolute margin wins over a factor; if neither was saved, span stays
                        // null and is skipped.
                        if (abs >= 0) {
                            span = new VerticalMarginSpan(abs);
                        } else if (factor >= 0) {
                            span = new VerticalMarginSpan(factor);
                        }
                        break;
                }
                // Types with no matching case leave span null and are not restored.
                if (span != null) {
                    sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception x) {

        }
        return sb;
    }

    /**
     * Walks the class chain up to Object, logging each class with its interfaces in the form
     * "Name(A ,B)  -> ". The walk always ends with "Object()  -> ".
     */
    private void logParents(Object obj) {
        String p = "";
        Class clz = obj.getClass();
        while (clz != null) {
            Class[] interfaces = clz.getInterfaces();
            String inter = "";
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    inter += (i != 0 ? " ," : "") + interfaces[i].getSimpleName();
                }
            }
            p += clz.getSimpleName() + "(" + inter + ")" + "  -> ";

            clz = clz.getSuperclass();
        }
        MLog.d("class: " + p);
    }

    /**
     * Drawing is left entirely to AppCompatTextView; pageLayout is not drawn here.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // Scrolling is disabled for this view.
    @Override
    public void scrollTo(int x, int y) {

    }

    public StaticLayout getPageLayout() {
        return pageLayout;
    }

    public void setPageLayout(StaticLayout pageLayout) {
        this.pageLayout = pageLayout;

    }


}
