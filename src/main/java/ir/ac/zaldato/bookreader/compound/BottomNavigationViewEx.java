/*
 * Styles the labels of a bottom navigation bar. Both setters walk the whole view tree under the
 * bar and change every TextView they find. The tree is searched again on each call, so labels of
 * items added later change only on the next call.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/** A BottomNavigationView whose item labels take a given typeface and text size. */
public class BottomNavigationViewEx extends BottomNavigationView {

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies to every TextView in the tree, whatever its role, so both the selected and
     * unselected labels of each item change.
     */
    public void setTypeface(Typeface typeface) {
        for (TextView label : getLabels(this))
            label.setTypeface(typeface);
    }

    /** Size in sp, for the labels of selected and unselected items alike. */
    public void setTextSize(float size) {
        for (TextView label : getLabels(this))
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Collects views depth first: a TextView is taken as it is, and a ViewGroup's children are
     * searched in order. Any other view adds nothing.
     */
    private static java.util.List<TextView> getLabels(View view) {
        java.util.List<TextView> labels = new java.util.ArrayList<>();
        if (view instanceof TextView)
            labels.add((TextView) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                labels.addAll(getLabels(((ViewGroup) view).getChildAt(i)));
        return labels;
    }
}
