/*
 * Stand-in for the pdf viewer (com.github.barteksc:android-pdf-viewer, not served here): told of
 * a single tap on the pages; true when the tap was handled.
 */
package com.github.barteksc.pdfviewer.listener;

import android.view.MotionEvent;

public interface OnTapListener {
    boolean onTap(MotionEvent e);
}
