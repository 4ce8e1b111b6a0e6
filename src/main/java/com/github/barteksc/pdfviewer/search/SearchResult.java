/*
 * Wraps one search hit and draws its highlight on a page canvas. The text rectangles are fetched
 * from the PdfFile only on first use and then kept. highlight draws them only when asked for the
 * hit's own page, with a faint fill and then a solid outline in the same color.
 */
package com.github.barteksc.pdfviewer.search;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.barteksc.pdfviewer.PdfFile;

import java.util.List;

import org.benjinus.pdfium.search.SearchHit;

public class SearchResult {
    /**
     * Stays null until getBounds first runs; after that the same list is reused.
     */
    private List<RectF> bounds;
    public int page;
    SearchHit searchHit;
    PdfFile pdfFile;

    public SearchResult(PdfFile pdffile, SearchHit sh) {
        this.searchHit = sh;
        this.pdfFile = pdffile;
        this.page = sh.pageIndex;
    }

    private void setBounds() {
        if (searchHit == null)
            return;
        bounds = pdfFile.getTextRects(searchHit.pageIndex, searchHit.textIndex, searchHit.charCount);
    }


    public List<RectF> getBounds() {
        if (bounds == null) {
            setBounds();
        }
        return bounds;
    }

    /**
     * Each rectangle is padded by one unit on every side before it is scaled. Example: left 10 at
     * zoom 2 gives (10 - 1) * 2 = 18. Alpha 2 gives an almost transparent fill, and alpha 255
     * gives an opaque outline.
     */
    public void highlight(Canvas canvas, Paint paint, int page, float zoom, int color) {
        if (this.searchHit == null || page != searchHit.pageIndex)
            return;
        paint.setColor(color);
        // getBounds fills the bounds field, and the loop below then reads that field directly.
        int size = getBounds().size();
        for (int i = 0; i < size; i++) {
            RectF r = bounds.get(i);

            paint.setAlpha(2);
            paint.setStyle(Paint.Style.FILL);

            canvas.drawRect(
                    (r.left - 1) * zoom,
                    (r.top - 1) * zoom,
                    (r.right + 1) * zoom,
                    (r.bottom + 1) * zoom,
                    paint);


            paint.setAlpha(255);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(
                    (r.left - 1) * zoom,
                    (r.top - 1) * zoom,
                    (r.right + 1) * zoom,
                    (r.bottom + 1) * zoom,
                    paint);
        }

    }

    public void highlight(Canvas canvas, Paint paint, int page, float zoom) {
        highlight(canvas, paint, page, zoom, 0x2C9D908);
    }
}
