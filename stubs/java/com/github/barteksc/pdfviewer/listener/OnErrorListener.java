/*
 * Stand-in for the pdf viewer (com.github.barteksc:android-pdf-viewer, not served here): told of
 * an error while the document loads.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
