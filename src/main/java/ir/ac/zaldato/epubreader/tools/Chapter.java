/*
 * One section of the book's spine: its HTML, its text as a Spanned (through HtmlSpanner, pictures
 * loaded from the book), that text cut into pages that fit the reader's TextView, the user's
 * highlights in it and the state of a search in it. Offsets of highlights and of pages are
 * character indices into the whole chapter text.
 */
package ir.ac.zaldato.epubreader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import ir.ac.zaldato.epubreader.htmlspanner.HtmlSpanner;
import ir.ac.zaldato.epubreader.listener.IPaginationComplete;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.ac.zaldato.epubreader.search.SearchPageResult;
import ir.misalia.tools.MLog;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;

public class Chapter {
    private final int index;
    private final Resource resource;
    private final String path;
    private final EpubInfo epubInfo;

    private SpannableStringBuilder text;
    private List<CharSequence> pages = new ArrayList<>();
    private List<Integer> pageLengthOffsets = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private volatile boolean paginatingStarted;
    private volatile boolean paginatingFinished;
    private PaginationThread paginationThread;

    private List<Highlight> highlights = new ArrayList<>();

    private boolean searchPaused;
    private boolean searchStarted;
    private String searchKeyword;
    private List<SearchPageResult> searchResult;
    private AsyncTask searchThread;

    public Chapter(int index, Resource res, String path, EpubInfo epubInfo) {
        this.index = index;
        this.resource = res;
        this.path = path;
        this.epubInfo = epubInfo;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public String getHtml() {
        try {
            return new String(resource.getData(), "utf-8");
        } catch (Exception e) {
            MLog.e(e);
            return "";
        }
    }

    /**
     * The chapter text; each picture is an ImageSpan of its bitmap, at most maxWidth by maxHeight
     * (fitted again on each call, as the page's size and line spacing change).
     */
    private synchronized SpannableStringBuilder buildText(int maxWidth, int maxHeight) {
        if (text == null) {
            text = new SpannableStringBuilder(new HtmlSpanner().fromHtml(getHtml()));
            for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
                ImageSpan image = loadImage(span.getSource());
                int start = text.getSpanStart(span), end = text.getSpanEnd(span);
                text.removeSpan(span);
                if (image != null)
                    text.setSpan(image, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class)) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            image.getDrawable().setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
        }
        return text;
    }

    private ImageSpan loadImage(String src) {
        try {
            String href = URI.create(resource.getHref()).resolve(src).getPath();
            Resource imageRes = epubInfo.book.getResources().getByHref(href);
            byte[] data = imageRes.getData();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmaps.add(bitmap);
            return new ImageSpan(new BitmapDrawable(null, bitmap), src);
        } catch (Exception e) {
            MLog.e(e);
            return null;
        }
    }

    public CharSequence getText(int start, int end) {
        return text == null ? "" : text.subSequence(start, end);
    }

    /**
     * Cuts the text into pages that fit the TextView once it is laid out, in the background; the
     * listener hears of it on the UI thread. Nothing is done when pagination has already started.
     */
    public void paginateAsync(final TextView tv, final IPaginationComplete listener) {
        if (paginatingStarted)
            return;
        paginatingStarted = true;
        paginationThread = new PaginationThread(tv, listener);
        if (tv.getWidth() > 0 && tv.getHeight() > 0) {
            paginationThread.execute();
            return;
        }
        final PaginationThread thread = paginationThread;
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if (tv.getWidth() == 0 || tv.getHeight() == 0)
                    return;
                tv.removeOnLayoutChangeListener(this);
                if (!thread.isCancelled())
                    thread.execute();
            }
        });
    }

    private class PaginationThread extends AsyncTask<Void, Void, Boolean> {
        private final TextView tv;
        private final IPaginationComplete listener;
        private TextPaint paint;
        private int width, height;
        private float spacingMult, spacingAdd;
        private boolean includePad, fallbackLineSpacing;
        private int breakStrategy, hyphenationFrequency;

        PaginationThread(TextView tv, IPaginationComplete listener) {
            this.tv = tv;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            paint = new TextPaint(tv.getPaint());
            width = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
            height = tv.getHeight() - tv.getCompoundPaddingTop() - tv.getCompoundPaddingBottom();
            spacingMult = tv.getLineSpacingMultiplier();
            spacingAdd = tv.getLineSpacingExtra();
            includePad = tv.getIncludeFontPadding();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                breakStrategy = tv.getBreakStrategy();
                hyphenationFrequency = tv.getHyphenationFrequency();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                fallbackLineSpacing = tv.isFallbackLineSpacing();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // a picture's line is its height and the font's descent times the line spacing: the
            // picture takes 9/10 of the room that leaves
            SpannableStringBuilder text = buildText(width,
                    (int) ((height - spacingAdd) / spacingMult - paint.getFontMetricsInt().bottom) * 9 / 10);
            StaticLayout layout;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // laid out as the page's TextView lays out its text: its line breaks and hyphens, and
                // the fallback fonts' line heights
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                        .setLineSpacing(spacingAdd, spacingMult).setIncludePad(includePad)
                        .setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    builder.setUseLineSpacingFromFallbacks(fallbackLineSpacing);
                layout = builder.build();
            } else
                layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                        spacingMult, spacingAdd, includePad);
            List<CharSequence> newPages = new ArrayList<>();
            List<Integer> newOffsets = new ArrayList<>();
            int pageStart = 0;
            int pageTop = 0;
            int textEnd = text.length();
            while (textEnd > 0 && text.charAt(textEnd - 1) == '\n')
                textEnd--;
            for (int i = 0; i < layout.getLineCount(); i++) {
                if (isCancelled())
                    return false;
                int lineStart = layout.getLineStart(i);
                // a line that does not fit starts the next page, unless it is the page's first line
                // or holds only the line breaks that end the text
                if (layout.getLineBottom(i) - pageTop > height && lineStart > pageStart && lineStart < textEnd) {
                    newOffsets.add(pageStart);
                    newPages.add(text.subSequence(pageStart, lineStart));
                    pageStart = lineStart;
                    pageTop = layout.getLineTop(i);
                }
            }
            newOffsets.add(pageStart);
            newPages.add(text.subSequence(pageStart, text.length()));
            synchronized (Chapter.this) {
                if (isCancelled() || paginationThread != this)
                    return false;
                pages = newPages;
                pageLengthOffsets = newOffsets;
                paginatingFinished = true;
                Chapter.this.notifyAll();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean done) {
            if (done && listener != null)
                listener.onPaginationComplete(Chapter.this);
        }
    }

    /**
     * The chapter text with its pictures fitted to the TextView.
     */
    public Spanned getSpanned(Context context, TextView tv) {
        return buildText(tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight(), tv.getHeight() * 9 / 10);
    }

    /**
     * Empties the pages, for a caller that cuts them itself into getPages().
     */
    public synchronized void resetPages() {
        pages = new ArrayList<>();
        pageLengthOffsets = new ArrayList<>();
        paginatingFinished = false;
    }

    public List<CharSequence> getPages() {
        return pages;
    }

    /**
     * The index in the chapter text of each page's first character.
     */
    public List<Integer> getPageLengthOffsets() {
        return pageLengthOffsets;
    }

    /**
     * Waits for the pagination to finish.
     */
    public synchronized int getPageCount() throws InterruptedException {
        while (!paginatingFinished)
            wait();
        return pages.size();
    }

    public String getPage(int pageIndex) {
        return pages.get(pageIndex).toString();
    }

    /**
     * How many pages the chapters before this one have.
     */
    public int getPageOffset() {
        int offset = 0;
        for (int i = 0; i < index; i++)
            offset += epubInfo.getChapter(i).getPages().size();
        return offset;
    }

    public boolean isPaginatingStarted() {
        return paginatingStarted;
    }

    public void setPaginatingStarted(boolean paginatingStarted) {
        this.paginatingStarted = paginatingStarted;
    }

    public boolean isPaginatingFinished() {
        return paginatingFinished;
    }

    public void setPaginatingFinished(boolean paginatingFinished) {
        this.paginatingFinished = paginatingFinished;
    }

    public AsyncTask getPaginationThread() {
        return paginationThread;
    }

    public void setPaginationThread(AsyncTask paginationThread) {
        this.paginationThread = (PaginationThread) paginationThread;
    }

    public void recycleBitmaps() {
        for (Bitmap bitmap : bitmaps)
            bitmap.recycle();
        bitmaps.clear();
        text = null;
    }

    public List<Highlight> getHighlights() {
        return highlights;
    }

    public void addHighlight(Highlight highlight) {
        highlights.add(highlight);
    }

    public void removeHighlight(Highlight highlight) {
        highlights.remove(highlight);
    }

    public void resetHighlight() {
        highlights = new ArrayList<>();
    }

    public boolean isSearchPaused() {
        return searchPaused;
    }

    public void setSearchPaused(boolean searchPaused) {
        this.searchPaused = searchPaused;
    }

    public void setSearchStarted(boolean searchStarted) {
        this.searchStarted = searchStarted;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    public void setSearchResult(List<SearchPageResult> searchResult) {
        this.searchResult = searchResult;
    }

    public AsyncTask getSearchThread() {
        return searchThread;
    }

    public void setSearchThread(AsyncTask searchThread) {
        this.searchThread = searchThread;
    }
}
