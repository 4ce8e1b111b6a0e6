/*
 * Stand-in for the pdf viewer (com.github.barteksc:android-pdf-viewer, not served here): told when
 * the document is loaded, with its number of pages.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
