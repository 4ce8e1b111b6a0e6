/*
 * Shows HTML or EPUB chapter text one screen at a time in a selectable text view. It cuts spanned
 * text into page-sized slices with a StaticLayout and swaps the view's text as the reader taps or
 * drags. Each setHtml variant posts its work to the view's queue so pagination reads measured
 * sizes. The EpubInfo variant reuses a chapter's cached pages or paginates them, then starts
 * threads that paginate the neighbouring chapters, locking each Chapter so the UI thread waits for
 * a pagination in progress. The pages list and currentPage are the state every navigation path
 * reads, and turning past either end of the list moves EpubInfo's chapter index and reloads.
 */
package ir.ac.zaldato.epubreader.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import ir.ac.zaldato.epubreader.htmlspanner.FontFamily;
import ir.ac.zaldato.epubreader.htmlspanner.HtmlSpanner;
import ir.ac.zaldato.epubreader.htmlspanner.spans.AlignNormalSpan;
import ir.ac.zaldato.epubreader.htmlspanner.spans.CenterSpan;
import ir.ac.zaldato.epubreader.htmlspanner.spans.FontFamilySpan;
import ir.ac.zaldato.epubreader.htmlspanner.spans.VerticalMarginSpan;
import ir.ac.zaldato.epubreader.listener.SimpleActionModeCallback;
import ir.ac.zaldato.epubreader.tools.Chapter;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.ac.zaldato.epubreader.tools.TimeLog;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.FileUtils;
import ir.misalia.tools.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebTextView2 extends AppCompatTextView implements View.OnTouchListener {


    /**
     * Position of the last ACTION_DOWN; onTouch measures a tap's horizontal travel against preX.
     */
    float preX, preY;
    HtmlSpanner spanner;

    public WebTextView2(Context context) {
        super(context);
        init(null);

    }

    public WebTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public WebTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Used only by paginate(Spanned) for the plain-HTML entry points; chapter pagination measures
     * with the view's own getPaint(), so changes to this paint do not reach EPUB pages.
     */
    TextPaint paint;

    private void init(AttributeSet attrs) {

        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setTextSize(ScreenUtils.spToPx(16.0F));
        paint.setColor(Color.BLACK);
        paint.setTypeface(FontCache.Default(getContext()));

        // Selection stays on while the callback below empties the action menu, so text can be
        // highlighted but the menu shows no items.
        setTextIsSelectable(true);
        setCustomSelectionActionModeCallback(new EmptyActionMode());

        // The view is its own touch listener, so onTouch sees events before TextView's own
        // handling; returning false passes them on, returning true keeps them from it.
        setOnTouchListener(this);
    }

    /**
     * Time of the last ACTION_DOWN in milliseconds, used to tell a quick tap from a longer press.
     */
    long lastTouchTime = 0;

    // Quick taps on the left/right thirds turn pages; dragging along the bottom strip seeks through pages.
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            MLog.d("onTouchEvent");
            long diffTime = System.currentTimeMillis() - lastTouchTime;
            if (diffTime < 500) {
                float diffX = event.getX() - preX;
                if (event.getY() < getHeight() - 100) {
                    // A tap needs release under 300 ms after the press, less than 100 px of
                    // rightward travel and a position above the bottom strip. Example: on a 1080
                    // px wide view, a release at x=200 is in the left third (below 360) and goes
                    // forward; x=900 is in the right third (above 720) and goes back.
                    if (diffTime < 300 && diffX < 100 && event.getX() < getWidth() / 3) {
                        nextPage();
                        return true;
                    } else if (diffTime < 300 && diffX < 100 && event.getX() > getWidth() * 2 / 3) {
                        prePage();
                        return true;
                    }
                }
            }

        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Records the press time and position that the matching ACTION_UP compares against.
            lastTouchTime = System.currentTimeMillis();
            preX = event.getX();
            preY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (event.getY() > getHeight() - 100 && pages.size() > 0) {
                // Maps x across the width to a page index: 20 pages on a 1080 px view and x=540
                // give 540*20/1080 = 10; x equal to the width would give 20, which the clamp
                // brings to 19.
                currentPage = (int) (event.getX() * pages.size() / getWidth());
                currentPage = Math.max(0, Math.min(currentPage, pages.size() - 1));
                drawPage();
                // Consuming the move keeps TextView from treating the drag as a selection gesture.
                return true;
            }
        }
        return false;
    }

    private void prePage() {
        // Steps back within the current list; at the first page it moves to the previous chapter,
        // and with no such chapter nothing happens.
        if (currentPage > 0) {
            currentPage--;
            drawPage();
        } else if (epubInfo != null && epubInfo.hasPreviousChapter()) {
            // The index moves first, so paginatePreviousChapter and setHtml both work relative to
            // the chapter just moved to.
            epubInfo.decreaseChapterIndex();
            paginatePreviousChapter();
            setHtml(epubInfo);
            // after setHtml's runnable has put the chapter's pages in place: show its last page
            post(new Runnable() {
                @Override
                public void run() {
                    currentPage = getCurrentChapter().getPages().size() - 1;
                    drawPage();
                }
            });
        }
    }

    private void drawPage() {
        // Requires pages to be non-empty and currentPage within it; otherwise List.get throws.
        CharSequence text = pages.get(currentPage);
        setText(text);
    }

    private void nextPage() {
        // Steps forward within the current list; at the last page it moves to the next chapter,
        // and with none nothing happens.
        if (currentPage < pages.size() - 1) {
            currentPage++;
            drawPage();
        } else if (epubInfo != null && epubInfo.hasNextChapter()) {
            epubInfo.increaseChapterIndex();
            paginateNextChapter();
            // Reset before setHtml's posted runnable swaps in the new pages, so the chapter opens
            // at its first page.
            currentPage = 0;
            setHtml(epubInfo);
        }
    }

    /**
     * Pages being shown; after setHtml(EpubInfo) this is the chapter's own list object, so
     * re-paginating that chapter changes it in place.
     */
    List<CharSequence> pages = new ArrayList<>();
    /**
     * Index into pages of the page on screen; every writer keeps it within the list's bounds
     * before drawPage.
     */
    int currentPage = 0;

    /**
     * Null until setHtml(EpubInfo) is called; while null, turning past either end of the list does
     * nothing.
     */
    EpubInfo epubInfo;

    public void setHtml(final EpubInfo epubInfo) {
        this.epubInfo = epubInfo;
        post(new Runnable() {
            @Override
            public void run() {
                Chapter chapter = epubInfo.getCurrentChapter();
                // waits for a pagination of the chapter that a neighbour's thread is running
                synchronized (chapter) {
                    // A non-empty list means the chapter was paginated before, possibly by a
                    // neighbour thread this lock waited for; an empty one is paginated here on the
                    // UI thread.
                    if (chapter.getPages().size() > 0) {
                        pages = chapter.getPages();
                    } else {
                        pages = paginate(chapter);
                    }
                }
                requestLayout();
                // Both neighbours are prepared on their own threads, each skipped when there is no
                // such chapter or its pagination has already started.
                paginateNextChapter();
                paginatePreviousChapter();
                drawPage();
            }
        });
    }


    /**
     * Logs the chain from the object's runtime class up to Object, each with its direct
     * interfaces; for this view the text starts "WebTextView2(OnTouchListener)  -> " and ends
     * "Object()  -> ".
     */
    private void logParents(Object obj) {
        Class clz = obj.getClass();
        String p = "";
        while (clz != null) {
            Class[] inters = clz.getInterfaces();
            String in = "";
            if (inters != null)
                for (int i = 0; i < inters.length; i++) {
                    in += (i != 0 ? " ," : "") + inters[i].getSimpleName();
                }
            p += clz.getSimpleName() + "(" + in + ")  -> ";
            clz = clz.getSuperclass();
        }
        MLog.d("class: " + p);
    }

    /**
     * Shows standalone HTML without touching epubInfo; paginate(Spanned) restarts at page 0 using
     * the paint field.
     */
    public void setHtml(final String html) {

        post(new Runnable() {
            @Override
            public void run() {
                TimeLog tlog = TimeLog.startNew();
                HtmlSpanner mHtmlSpanner = new HtmlSpanner();
                Spanned spanned = mHtmlSpanner.fromHtml(html);
                tlog.split("spanning");
                paginate(spanned);
                tlog.end("paginating");
                requestLayout();
                drawPage();
            }
        });
    }

    /**
     * Like the one-argument version but applies a stylesheet, and keeps the HtmlSpanner in the
     * spanner field.
     */
    public void setHtml(final String html, final String css) {
        post(new Runnable() {
            @Override
            public void run() {
                TimeLog tlog = TimeLog.startNew();
                spanner = new HtmlSpanner();
                Spanned s = spanner.fromHtml(html, css);
                tlog.split("spanning");
                paginate(s);
                tlog.end("paginating");
                requestLayout();
                drawPage();
            }
        });
    }


    /**
     * Writes three files at the root of external storage: the HTML as given, the span list as a
     * JSON array and the plain text. Each entry holds start, end and the span's simple class name
     * plus per-type fields; matching is by simple class name, so any other span keeps only those
     * three keys, and ImageSpan adds nothing.
     */
    private Spanned saveSpanned(String html) {
        HtmlSpanner mHtmlSpanner = new HtmlSpanner();
        Spanned spanned = mHtmlSpanner.fromHtml(html);
        Object[] spans = spanned.getSpans(0, spanned.length(), Object.class);
        JSONArray sarr = new JSONArray();
        for (Object objSpan : spans) {
            String type = objSpan.getClass().getSimpleName();
            int start = spanned.getSpanStart(objSpan);
            int end = spanned.getSpanEnd(objSpan);
            JSONObject jobj = new JSONObject();
            jobj.putOpt("start", start);
            jobj.putOpt("end", end);
            jobj.putOpt("type", type);
            switch (type) {
                case "AlignNormalSpan":
                    AlignNormalSpan anSp = (AlignNormalSpan) objSpan;
                    jobj.putOpt("align", anSp.getAlignment().name());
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
                    // Only values that are set are written; loadSpanned reads a missing one as -1.
                    if (vms.getAbsolute() != null)
                        jobj.putOpt("abs", vms.getAbsolute());
                    if (vms.getFactor() != null)
                        jobj.putOpt("factor", vms.getFactor());
                    break;
            }
            sarr.put(jobj);

        }
        FileUtils.writeFile(Environment.getExternalStorageDirectory() + "/html", html);
        FileUtils.writeFile(Environment.getExternalStorageDirectory() + "/spans", sarr.toString());
        FileUtils.writeFile(Environment.getExternalStorageDirectory() + "/text", spanned.toString());
        return spanned;
    }

    /**
     * Rebuilds a Spanned from the files saveSpanned writes: the text goes in first so stored
     * offsets line up, then each entry becomes a span by type. Any exception, such as a missing
     * file, is swallowed and the builder is returned as far as it got, possibly empty.
     */
    private Spanned loadSpanned() {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        File spF = new File(Environment.getExternalStorageDirectory() + "/spans");
        File txF = new File(Environment.getExternalStorageDirectory() + "/text");
        try {
            JSONArray spans = new JSONArray(FileUtils.readFile(spF, "utf-8").toString());
            String text = FileUtils.readFile(txF, "utf-8");
            sb.append(text);
            for (int i = 0, size = spans.length(); i < size; i++) {
                JSONObject jobj = spans.getJSONObject(i);
                String type = jobj.optString("type");
                int start = jobj.optInt("start", -1);
                int end = jobj.optInt("end", -1);
                Object span = null;
                // Alignment spans are rebuilt from the type alone, without reading the stored
                // align value; ImageSpan and unknown types produce no span.
                switch (type) {
                    case "AlignNormalSpan":
                        span = new AlignNormalSpan();
                        break;
                    case "CenterSpan":
                        span = new CenterSpan();
                        break;
                    case "FontFamilySpan":
                        FontFamily fam = new FontFamily(jobj.optString("font"), FontCache.Default(getContext()));
                        span = new FontFamilySpan(fam);
                        ((FontFamilySpan) span).setBold(jobj.optBoolean("bold", false));
                        ((FontFamilySpan) span).setItalic(jobj.optBoolean("italic", false));
                        break;
                    case "ImageSpan":
                        break;
                    case "RelativeSizeSpan":
                        span = new RelativeSizeSpan((float) jobj.optDouble("size"));
                        break;
                    case "VerticalMarginSpan":
                        // An absolute margin wins over a factor; when neither was stored both read
                        // as -1 and no span is set.
                        float f = (float) jobj.optDouble("factor", -1);
                        int abs = jobj.optInt("abs", -1);
                        if (abs >= 0)
                            span = new VerticalMarginSpan(Integer.valueOf(abs));
                        else if (f >= 0)
                            span = new VerticalMarginSpan(Float.valueOf(f));
                        break;
                }
                if (span != null) {
                    // Every restored span gets exclusive-exclusive flags, whatever flags the
                    // original had.
                    sb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } catch (Exception e) {
        }
        return sb;
    }

    /**
     * Clears and refills the chapter's own page list, so anyone holding that list sees it change.
     * Setting the started flag first makes the neighbour threads skip this chapter. Page size is
     * the view's content area inside the padding.
     */
    private List<CharSequence> paginate(Chapter chapter) {
        chapter.resetPages();
        chapter.setPaginatingStarted(true);
        Spanned spanned = chapter.getSpanned(getContext(), this);
        int mHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // The whole chapter is laid out once at content width, with no extra line spacing, and
        // pages are cut from that layout's text.
        StaticLayout pageLay = new StaticLayout(spanned, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        int mLineNumCount = pageLay.getLineCount();
        int pageStart = 0;
        int pageBottom = mHeight;
        CharSequence text = pageLay.getText();
        for (int i = 0; i < mLineNumCount; i++) {
            if (pageBottom < pageLay.getLineBottom(i)) {
                chapter.getPages().add(text.subSequence(pageStart, pageLay.getLineStart(i)));
                pageStart = pageLay.getLineStart(i);
                pageBottom = pageLay.getLineTop(i) + mHeight;
            }

            // The last line closes the final page, so trailing text shorter than a page is kept; a
            // layout with no lines adds no page.
            if (i == (mLineNumCount - 1)) {
                chapter.getPages().add(text.subSequence(pageStart, pageLay.getLineEnd(i)));
            }
        }
        return chapter.getPages();
    }


    private void paginate(Spanned s) {
        // new pages of their own, from the first: the old list may be a chapter's
        pages = new ArrayList<>();
        currentPage = 0;
        // Unlike the chapter version, this one uses the full measured width and height, ignoring
        // padding, and the paint field.
        int mHeight = getMeasuredHeight();

        StaticLayout pageLay = new StaticLayout(s, paint, getMeasuredWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        int mLineNumCount = pageLay.getLineCount();
        int pageStart = 0;
        int pageBottom = mHeight;
        CharSequence text = pageLay.getText();
        for (int i = 0; i < mLineNumCount; i++) {
            if (pageBottom < pageLay.getLineBottom(i)) {
                addPage(text.subSequence(pageStart, pageLay.getLineStart(i)));
                pageStart = pageLay.getLineStart(i);
                pageBottom = pageLay.getLineTop(i) + mHeight;
            }

            if (i == (mLineNumCount - 1)) {
                addPage(text.subSequence(pageStart, pageLay.getLineEnd(i)));
                break;
            }
        }
    }

    private void addPage(CharSequence str) {
        pages.add(str);
    }

    /**
     * Requires epubInfo to be set; prePage's posted runnable uses it to find the newly loaded
     * chapter's page count.
     */
    private Chapter getCurrentChapter() {
        return epubInfo.getCurrentChapter();
    }

    /**
     * Starts a new thread on every call. The started flag is read before the lock is taken, and
     * paginate sets it while holding the lock.
     */
    private void paginatePreviousChapter() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Chapter chap = epubInfo.getPreviousChapter();
                if (chap == null || chap.isPaginatingStarted())
                    return;
                // one pagination of a chapter at a time; setHtml reads its pages under the same lock
                synchronized (chap) {
                    paginate(chap);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Starts a new thread on every call. The started flag is read before the lock is taken, and
     * paginate sets it while holding the lock.
     */
    private void paginateNextChapter() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Chapter chap = epubInfo.getNextChapter();
                if (chap == null || chap.isPaginatingStarted())
                    return;
                // one pagination of a chapter at a time; setHtml reads its pages under the same lock
                synchronized (chap) {
                    paginate(chap);
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Lets selection mode start, since onCreateActionMode returns true, but clears the menu each
     * time it is prepared, leaving no actions to choose.
     */
    static final class EmptyActionMode extends SimpleActionModeCallback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            menu.clear();
            return true;
        }
    }

    private StaticLayout pageLayout;
    Layout layout;
}
