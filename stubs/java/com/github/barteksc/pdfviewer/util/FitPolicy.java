/*
 * Stand-in for the pdf viewer (com.github.barteksc:android-pdf-viewer, not served here): how a
 * page is scaled into the view. The stand-in viewer fits every page to the view's width.
 */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
    WIDTH
}
