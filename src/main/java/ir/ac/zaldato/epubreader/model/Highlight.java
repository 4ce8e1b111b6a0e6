/*
 * Record of one user highlight: its span, its chapter and its character range within that chapter,
 * with the text loaded lazily from the chapter. Page numbers are derived from the chapter's page
 * length offsets once pagination finishes. compareTo orders highlights by chapter index, then
 * start, then end.
 */
package ir.ac.zaldato.epubreader.model;

import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.tools.Chapter;

public class Highlight implements Comparable<Highlight> {
    private HighlightSpan highlightSpan;
    private Chapter chapter;
    private int start;
    private int end;
    private CharSequence text;

    public Highlight(HighlightSpan span, int start, int end, CharSequence text, Chapter chapter) {
        this.highlightSpan = span;
        this.start = start;
        this.end = end;
        this.text = text;
        this.chapter = chapter;
    }

    public CharSequence getText() {
        // When no text was given, it is read from the chapter over start to end and kept for later
        // calls.
        if (text == null || text.equals("")) {
            text = chapter.getText(start, end);
        }
        return text;
    }

    public HighlightSpan getHighlightSpan() {
        return highlightSpan;
    }

    public int getRealPageNumber() {
        // Polls every 50 ms, blocking the calling thread until the chapter has finished
        // paginating; an interrupt is printed and polling continues.
        while (!chapter.isPaginatingFinished()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        int pageNumber = 0;
        // Counts page starts at or before start. For example, offsets 0, 1000 and 2000 with start
        // 1000 stop at 2000 with a count of 2.
        for (int offset : chapter.getPageLengthOffsets()) {
            if (start < offset) {
                break;
            }
            pageNumber++;
        }
        // Adds the chapter's page offset to turn the chapter-local count into a book-wide number.
        return chapter.getPageOffset() + pageNumber;
    }

    public int getPageNumber() {
        // Goes through getRealPageNumber, so it blocks in the same way until pagination finishes.
        return getRealPageNumber() - chapter.getPageOffset();
    }

    public int getPageIndex() {
        // Zero-based form of getPageNumber.
        return getPageNumber() - 1;
    }

    @Override
    public int compareTo(Highlight o) {
        // Equal only when chapter index, start and end all match; the text and span are ignored.
        if (chapter.getIndex() == o.chapter.getIndex() && start == o.start && end == o.end) {
            return 0;
        } else if (chapter.getIndex() > o.chapter.getIndex()) {
            return 1;
        } else if (chapter.getIndex() == o.chapter.getIndex() && start > o.start) {
            return 1;
        } else if (chapter.getIndex() == o.chapter.getIndex() && start == o.start && end > o.end) {
            return 1;
        } else {
            // Reached for a lower chapter index, an earlier start, or the same start with an
            // earlier end.
            return -1;
        }
    }

    public void setHighlightSpan(HighlightSpan highlightSpan) {
        this.highlightSpan = highlightSpan;
    }

    public int getStart() {
        return start;
    }

    /**
     * Changing start or end changes page numbers and ordering, but text that was already cached is
     * not refreshed.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public enum HighlightStyle {
        Yellow,
        Green,
        Blue,
        Pink,
        Underline,
        TextColor,
        DottetUnderline,
        Normal;

        /**
         * Maps each style to a CSS class name; Normal and any unmatched value fall back to
         * mediaOverlayStyle0.
         */
        public static String classForStyle(HighlightStyle style) {
            switch (style) {
                case Yellow:
                    return "highlight_yellow";
                case Green:
                    return "highlight_green";
                case Blue:
                    return "highlight_blue";
                case Pink:
                    return "highlight_pink";
                case Underline:
                    return "highlight_underline";
                case DottetUnderline:
                    return "mediaOverlayStyle1";
                case TextColor:
                    return "mediaOverlayStyle2";
                case Normal:
                default:
                    return "mediaOverlayStyle0";
            }
        }
    }
}
