/*
 * Wraps one of the two drag handles shown around a text selection and places it using FrameLayout
 * margins. setSelPos records the selection edge's left, top and bottom and moves the view there.
 * isValidPosition compares a drag point against the other handle's recorded edge.
 */
package ir.ac.zaldato.epubreader.model;

import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import ir.ac.zaldato.epubreader.R;

public class TextSelectionHandle {
    public View view;

    /**
     * Selection edge coordinates last given to setSelPos; all are zero after remove.
     */
    public int left, top, bottom;

    public TextSelectionHandle(View view, View.OnTouchListener listener) {
        this.view = view;
        this.view.setOnTouchListener(listener);
    }

    public Point getPosition() {
        // Assumes the view sits in a FrameLayout; any other layout params cause a
        // ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        return new Point(lp.leftMargin, lp.topMargin);
    }

    public Point setPosition(int left, int top) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.topMargin = top;
        lp.leftMargin = left;
        view.setLayoutParams(lp);
        return new Point(lp.leftMargin, lp.topMargin);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.INVISIBLE);
    }

    public int getHeight() {
        return view.getHeight();
    }

    public int getWidth() {
        return view.getWidth();
    }

    public void setSelPos(int left, int top, int bottom) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;

        int l = left;
        // The left handle is shifted by its own width so that its right edge meets the selection
        // edge; for example, left 300 with width 40 places it at 260.
        if (isLeftHandle()) {
            l = left - getWidth();
        }
        // Positioned at bottom so the handle hangs below the selected line.
        setPosition(l, bottom);
    }

    public boolean isValidPosition(int x, int y, TextSelectionHandle otherHandle) {
        if (isLeftHandle()) {
            // The left handle is valid at least half its own line height below the other's bottom,
            // or, from the middle of the other's line downward, anywhere left of it.
            return y >= otherHandle.bottom + (this.bottom - this.top) / 2 ||
                    (y >= otherHandle.top + (otherHandle.bottom - otherHandle.top) / 2 && x < otherHandle.left);
        } else {
            // The right handle is valid anywhere at or above the other's top, or down to the
            // other's bottom while right of its left edge.
            return y <= otherHandle.top ||
                    (y <= otherHandle.bottom && x > otherHandle.left);
        }
    }

    public void remove() {
        hide();
        left = top = bottom = 0;
    }

    public boolean isLeftHandle() {
        // The side comes from the view id, so only the view with id handle_left counts as the left
        // handle.
        return view.getId() == R.id.handle_left;
    }


}
