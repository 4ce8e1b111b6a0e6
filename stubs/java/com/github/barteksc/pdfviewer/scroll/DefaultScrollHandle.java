/*
 * Stand-in for the pdf viewer's DefaultScrollHandle (com.github.barteksc:android-pdf-viewer, not
 * served here): a label on the viewer's edge, at the right when pages run down and at the bottom
 * when they run across, showing the current page number.
 */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;

public class DefaultScrollHandle extends TextView {

    public DefaultScrollHandle(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void setupLayout(PDFView pdfView) {
        if (getParent() != null)
            return;
        int gravity = pdfView.isSwipeVertical() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        pdfView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        setPageNum(pdfView.getCurrentPage() + 1);
    }

    public void destroyLayout() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
    }

    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }
}
