/*
 * Stand-in for org.benjinus.pdfium (the pdfium binding of the pdf viewer, not served here): one
 * match of a page search, as characters textIndex..textIndex+charCount of page pageIndex's text.
 */
package org.benjinus.pdfium.search;

public class SearchHit {
    public int pageIndex, textIndex, charCount;

    public SearchHit(int pageIndex, int textIndex, int charCount) {
        this.pageIndex = pageIndex;
        this.textIndex = textIndex;
        this.charCount = charCount;
    }
}
