/*
 * Stand-in for the pdf viewer's PDFView (com.github.barteksc:android-pdf-viewer, not served here):
 * a plain page renderer. The pages, fitted to the view's width, are shown one after another, down
 * or across; pdfbox-android (through PdfFile) draws them. It scrolls and flings, snaps to whole
 * pages when asked, reports single taps, shows night mode with inverted colours, and runs the
 * text search of search/SearchHandler, drawing each page's hits and marking the current one.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.search.SearchHandler;
import com.github.barteksc.pdfviewer.search.SearchResult;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's PDFView, it has no pinch or double-tap zoom. Pages keep their fit-to-width
 * scale, and drag, fling and snap only move the offsets.
 */
public class PDFView extends FrameLayout {

    private static final int MARK_COLOR = 0xFFFF5722;
    private static final ColorMatrixColorFilter INVERT = new ColorMatrixColorFilter(new float[]{
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});

    public final CacheManager cacheManager = new CacheManager();
    private PdfFile pdfFile;
    private SearchHandler searchHandler;
    private int currentResult = -1;
    private boolean swipeVertical = true, swipeEnabled = true, pageFling, pageSnap, nightMode;
    private int spacingPx;
    private OnTapListener onTapListener;
    private DefaultScrollHandle scrollHandle;
    /** Each page's place in the content, in pixels, and its pixels per point. */
    private final List<RectF> pages = new ArrayList<>();
    private float[] zooms = new float[0];
    private float offX, offY;
    private int currentPage;
    /** The current page when the touch began: one swipe or fling turns one page from it. */
    private int downPage;
    private final OverScroller scroller;
    private final GestureDetector gestures;
    private final Paint pagePaint = new Paint(Paint.FILTER_BITMAP_FLAG), hitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                downPage = currentPage;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTapListener != null && onTapListener.onTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (swipeEnabled)
                    moveTo(offX + dx, offY + dy);
                return swipeEnabled;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!swipeEnabled || pages.isEmpty())
                    return false;
                if (pageFling) {
                    float v = swipeVertical ? vy : vx;
                    smoothTo(Math.max(0, Math.min(pages.size() - 1, downPage + (v < 0 ? 1 : -1))));
                } else {
                    scroller.fling((int) offX, (int) offY, (int) -vx, (int) -vy, 0, (int) maxX(), 0, (int) maxY());
                    postInvalidateOnAnimation();
                }
                return true;
            }
        });
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {
        private final byte[] bytes;
        private boolean swipe = true, horizontal, fling, snap, night;
        private int spacing;
        private OnErrorListener onError;
        private OnTapListener onTap;
        private OnLoadCompleteListener onLoad;
        private DefaultScrollHandle handle;

        Configurator(byte[] bytes) {
            this.bytes = bytes;
        }

        public Configurator enableSwipe(boolean b) { swipe = b; return this; }

        public Configurator swipeHorizontal(boolean b) { horizontal = b; return this; }

        public Configurator pageFling(boolean b) { fling = b; return this; }

        public Configurator pageSnap(boolean b) { snap = b; return this; }

        /** Only FitPolicy.WIDTH exists: pages always fit the view's width. */
        public Configurator pageFitPolicy(FitPolicy policy) { return this; }

        public Configurator spacing(int dp) { spacing = dp; return this; }

        public Configurator nightMode(boolean b) { night = b; return this; }

        public Configurator onError(OnErrorListener l) { onError = l; return this; }

        public Configurator onTap(OnTapListener l) { onTap = l; return this; }

        public Configurator onLoad(OnLoadCompleteListener l) { onLoad = l; return this; }

        public Configurator scrollHandle(DefaultScrollHandle h) { handle = h; return this; }

        /**
         * The library decodes the document on a background task and calls onLoad later. Here
         * decoding, layout and the onLoad call all finish before load() returns.
         */
        public void load() {
            recycle();
            swipeEnabled = swipe;
            swipeVertical = !horizontal;
            pageFling = fling;
            pageSnap = snap;
            spacingPx = (int) (spacing * getResources().getDisplayMetrics().density);
            onTapListener = onTap;
            setNightMode(night);
            try {
                PDFBoxResourceLoader.init(getContext());
                pdfFile = new PdfFile(PDDocument.load(bytes));
            } catch (Exception e) {
                if (onError != null)
                    onError.onError(e);
                return;
            }
            searchHandler = new SearchHandler(pdfFile);
            layoutPages();
            jumpTo(0);
            if (handle != null) {
                setScrollHandle(handle);
                handle.setupLayout(PDFView.this);
            }
            if (onLoad != null)
                onLoad.loadComplete(pdfFile.getPagesCount());
        }
    }

    private void recycle() {
        if (searchHandler != null)
            searchHandler.end();
        if (pdfFile != null)
            pdfFile.close();
        pdfFile = null;
        searchHandler = null;
        currentResult = -1;
        currentPage = 0;
        pages.clear();
        cacheManager.cache.evictAll();
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }

    private void layoutPages() {
        pages.clear();
        cacheManager.cache.evictAll();
        offX = offY = 0;
        if (pdfFile == null || getWidth() == 0)
            return;
        zooms = new float[pdfFile.getPagesCount()];
        float pos = 0;
        for (int i = 0; i < zooms.length; i++) {
            float[] size = pdfFile.getPageSize(i);
            float w = getWidth(), h = size[1] * w / size[0];
            zooms[i] = w / size[0];
            pages.add(swipeVertical ? new RectF(0, pos, w, pos + h) : new RectF(pos, 0, pos + w, h));
            pos += (swipeVertical ? h : w) + spacingPx;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int page = currentPage;
        layoutPages();
        jumpTo(page);
    }

    private float maxX() {
        return pages.isEmpty() ? 0 : Math.max(0, pages.get(pages.size() - 1).right - getWidth());
    }

    private float maxY() {
        float bottom = 0;
        for (RectF r : pages)
            bottom = Math.max(bottom, r.bottom);
        return Math.max(0, bottom - getHeight());
    }

    private void moveTo(float x, float y) {
        offX = Math.max(0, Math.min(maxX(), x));
        offY = Math.max(0, Math.min(maxY(), y));
        float middle = swipeVertical ? offY + getHeight() / 2f : offX + getWidth() / 2f;
        for (int i = 0; i < pages.size(); i++)
            if ((swipeVertical ? pages.get(i).top : pages.get(i).left) <= middle)
                currentPage = i;
        showPageNum();
        invalidate();
    }

    private void smoothTo(int page) {
        RectF r = pages.get(page);
        float x = swipeVertical ? offX : Math.min(maxX(), r.left), y = swipeVertical ? Math.min(maxY(), r.top) : offY;
        scroller.startScroll((int) offX, (int) offY, (int) (x - offX), (int) (y - offY), 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        gestures.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_UP && pageSnap && scroller.isFinished() && !pages.isEmpty())
            smoothTo(Math.max(downPage - 1, Math.min(downPage + 1, currentPage)));
        return true;
    }

    public void jumpTo(int page) {
        if (pdfFile == null)
            return;
        page = Math.max(0, Math.min(pdfFile.getPagesCount() - 1, page));
        scroller.forceFinished(true);
        if (!pages.isEmpty()) {
            RectF r = pages.get(page);
            moveTo(swipeVertical ? offX : r.left, swipeVertical ? r.top : offY);
        }
        // the last pages may not reach the top of the view, the page asked for is still current
        currentPage = page;
        showPageNum();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    private void showPageNum() {
        if (scrollHandle != null)
            scrollHandle.setPageNum(currentPage + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(-offX, -offY);
        SearchResult current = searchHandler == null ? null : searchHandler.getResultAt(currentResult);
        for (int i = 0; i < pages.size(); i++) {
            RectF r = pages.get(i);
            if (!r.intersects(offX, offY, offX + getWidth(), offY + getHeight()))
                continue;
            Bitmap page = pageBitmap(i);
            if (page != null)
                canvas.drawBitmap(page, null, r, pagePaint);
            canvas.save();
            canvas.translate(r.left, r.top);
            for (SearchResult hit : searchHandler.getPageHits(i))
                hit.highlight(canvas, hitPaint, i, zooms[i]);
            if (current != null)
                current.highlight(canvas, hitPaint, i, zooms[i], MARK_COLOR);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * The library renders page parts at the current zoom off the UI thread. This renders the whole
     * page synchronously during onDraw, and a render failure leaves that page blank.
     */
    private Bitmap pageBitmap(int page) {
        Bitmap bitmap = cacheManager.cache.get(page);
        if (bitmap == null) {
            try {
                bitmap = pdfFile.renderPage(page, zooms[page]);
                cacheManager.cache.put(page, bitmap);
            } catch (Exception e) {
                return null;
            }
        }
        return bitmap;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        pagePaint.setColorFilter(nightMode ? INVERT : null);
        invalidate();
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public boolean isSwipeVertical() {
        return swipeVertical;
    }

    /** Lays the pages out in the new direction from the start; the caller jumps back to its page. */
    public void setSwipeVertical(boolean swipeVertical) {
        this.swipeVertical = swipeVertical;
        layoutPages();
        invalidate();
    }

    public void setPageFling(boolean pageFling) {
        this.pageFling = pageFling;
    }

    public void setPageSnap(boolean pageSnap) {
        this.pageSnap = pageSnap;
    }

    public void setScrollHandle(DefaultScrollHandle scrollHandle) {
        this.scrollHandle = scrollHandle;
    }

    public void search(String query, SearchHandler.SearchListener listener) {
        if (searchHandler == null)
            return;
        currentResult = -1;
        searchHandler.doSearch(query, listener);
        invalidate();
    }

    public void endSearch() {
        if (searchHandler != null)
            searchHandler.end();
        currentResult = -1;
        invalidate();
    }

    public SearchHandler.SearchState getSearchState() {
        return searchHandler == null ? SearchHandler.SearchState.Idle : searchHandler.getSearchState();
    }

    public int getSearchResultCount() {
        return searchHandler == null ? 0 : searchHandler.resultCount();
    }

    public int getCurrentSearchResultIndex() {
        return currentResult;
    }

    public boolean hasNextResult() {
        return currentResult < getSearchResultCount() - 1;
    }

    public boolean hasPreResult() {
        return currentResult > 0;
    }

    public void jumpToNextResult() {
        if (hasNextResult())
            showResult(currentResult + 1);
    }

    public void jumpToPreResult() {
        if (hasPreResult())
            showResult(currentResult - 1);
    }

    /**
     * Shows the hit's page with the hit in the middle of the view, clear of the reader's bars that
     * lie over the view's top, even where that leaves room above the page.
     */
    private void showResult(int index) {
        currentResult = index;
        SearchResult result = searchHandler.getResultAt(index);
        if (result != null) {
            jumpTo(result.page);
            List<RectF> bounds = result.getBounds();
            if (!pages.isEmpty() && !bounds.isEmpty())
                offY = Math.min(maxY(), pages.get(result.page).top + bounds.get(0).centerY() * zooms[result.page] - getHeight() / 2f);
        }
        invalidate();
    }

    /** The last few page pictures drawn, kept so scrolling back does not render them again. */
    public static class CacheManager {
        /**
         * The library's CacheManager stores rendered page parts and thumbnails. This one holds at
         * most four whole-page pictures, and getThumbnails returns those pictures.
         */
        final LruCache<Integer, Bitmap> cache = new LruCache<>(4);

        public List<Bitmap> getThumbnails() {
            return new ArrayList<>(cache.snapshot().values());
        }
    }
}
