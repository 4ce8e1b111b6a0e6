/*
 * Stand-in for org.benjinus.pdfium (the pdfium binding of the pdf viewer, not served here): walks
 * the matches of a query in one page's text, one per searchNext call.
 */
package org.benjinus.pdfium.search;

import java.util.Locale;

public class TextSearchContext {
    private final int pageIndex;
    private final String text, query;
    private int next;

    /** wholeWord is not looked at: the viewer's only caller always passes false. */
    public TextSearchContext(int pageIndex, String text, String query, boolean matchCase, boolean wholeWord) {
        this.pageIndex = pageIndex;
        this.text = matchCase ? text : text.toLowerCase(Locale.ROOT);
        this.query = matchCase ? query : query.toLowerCase(Locale.ROOT);
        next = query.isEmpty() ? -1 : this.text.indexOf(this.query);
    }

    /** The next match, or null when none is left. */
    public SearchHit searchNext() {
        if (next < 0)
            return null;
        SearchHit hit = new SearchHit(pageIndex, next, query.length());
        next = text.indexOf(query, next + query.length());
        return hit;
    }

    public boolean hasNext() {
        return next >= 0;
    }
}
