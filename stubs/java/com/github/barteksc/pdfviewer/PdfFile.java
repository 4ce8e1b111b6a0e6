/*
 * Stand-in for the pdf viewer's PdfFile (com.github.barteksc:android-pdf-viewer, not served here):
 * one open document, handing on to pdfbox-android for the page sizes, the page pictures and the
 * text with its positions that the search reads.
 */
package com.github.barteksc.pdfviewer;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.rendering.PDFRenderer;
import com.tom_roush.pdfbox.text.PDFTextStripper;
import com.tom_roush.pdfbox.text.TextPosition;

import org.benjinus.pdfium.search.TextSearchContext;

import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PdfFile {
    private final PDDocument document;
    private final PDFRenderer renderer;
    /** Per page: its text, and for each of its characters the glyph it came from (null between words). */
    private final Map<Integer, List<TextPosition>> pageChars = new HashMap<>();
    private final Map<Integer, String> pageTexts = new HashMap<>();

    public PdfFile(PDDocument document) {
        this.document = document;
        this.renderer = new PDFRenderer(document);
    }

    public int getPagesCount() {
        return document.getNumberOfPages();
    }

    /** The stand-in is its own pdfium core: it makes the page searches. */
    public PdfFile getCore() {
        return this;
    }

    /** Page size in points, width and height, as the page is shown (rotation applied). */
    public float[] getPageSize(int page) {
        PDPage p = document.getPage(page);
        boolean turned = p.getRotation() % 180 != 0;
        float w = p.getCropBox().getWidth(), h = p.getCropBox().getHeight();
        return turned ? new float[]{h, w} : new float[]{w, h};
    }

    public synchronized Bitmap renderPage(int page, float scale) throws IOException {
        return renderer.renderImage(page, scale);
    }

    public TextSearchContext newPageSearch(int page, String query, boolean matchCase, boolean wholeWord) {
        return new TextSearchContext(page, pageText(page), query, matchCase, wholeWord);
    }

    /** The boxes, in page points from the top left, of count characters from textIndex, one per line. */
    public List<RectF> getTextRects(int page, int textIndex, int count) {
        pageText(page);
        List<TextPosition> chars = pageChars.get(page);
        List<RectF> rects = new ArrayList<>();
        RectF line = null;
        for (int i = textIndex; i < textIndex + count && i < chars.size(); i++) {
            TextPosition t = chars.get(i);
            if (t == null)
                continue;
            RectF r = new RectF(t.getXDirAdj(), t.getYDirAdj() - t.getHeightDir(), t.getXDirAdj() + t.getWidthDirAdj(), t.getYDirAdj());
            if (line != null && line.bottom == r.bottom) {
                line.union(r);
            } else {
                line = r;
                rects.add(line);
            }
        }
        return rects;
    }

    private synchronized String pageText(final int page) {
        if (!pageTexts.containsKey(page)) {
            final StringBuilder text = new StringBuilder();
            final List<TextPosition> chars = new ArrayList<>();
            try {
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String s, List<TextPosition> positions) {
                        // The glyphs' own text keeps one index per glyph; NFKC turns Arabic
                        // presentation forms back into the letters a reader types.
                        for (TextPosition t : positions) {
                            String u = Normalizer.normalize(t.getUnicode(), Normalizer.Form.NFKC);
                            for (int i = 0; i < u.length(); i++)
                                chars.add(t);
                            text.append(u);
                        }
                        text.append(' ');
                        chars.add(null);
                    }
                };
                stripper.setStartPage(page + 1);
                stripper.setEndPage(page + 1);
                stripper.getText(document);
            } catch (IOException e) {
                // a page whose text cannot be read has no text to search
            }
            pageTexts.put(page, text.toString());
            pageChars.put(page, chars);
        }
        return pageTexts.get(page);
    }

    public void close() {
        try {
            document.close();
        } catch (IOException ignored) {
        }
    }
}
