/*
 * Text view that swaps in a typeface loaded through FontCache from a font path. When the
 * forcePersianNums flag is set, it passes every text through TextUtils.toPersianNumeric before
 * display. Both settings can come from the TextView styleable attributes in XML or from the
 * setters.
 */
package ir.misalia.tools.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import ir.misalia.tools.FontCache;
import ir.misalia.tools.R;
import ir.misalia.tools.utils.TextUtils;

public class MTextView extends AppCompatTextView {

    String fontPath = null;
    boolean forcePersianNums = false;

    public MTextView(Context context) {
        super(context);
        setFontPath(fontPath);
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextView);
        fontPath = a.getString(R.styleable.TextView_fontPath);
        forcePersianNums = a.getBoolean(R.styleable.TextView_forcePersianNums, forcePersianNums);
        a.recycle();
        // Font loading is skipped in the layout editor preview, which keeps the default typeface.
        if (!isInEditMode()) {
            setFontPath(fontPath);
        }
    }

    public void setFontPath(String fontPath) {

        Typeface font;

        // The old typeface is read before the swap so its style carries over: a bold view stays
        // bold with the new font. With no typeface, NORMAL is used.
        Typeface oldTypeface = getTypeface();

        this.fontPath = fontPath;
        font = FontCache.get(getContext(), this.fontPath);

        // A null font from the cache leaves the current typeface unchanged.
        if (font != null) {
            setTypeface(font, (oldTypeface != null ? oldTypeface.getStyle() : Typeface.NORMAL));
        }
    }

    public boolean isForcePersianNums() {
        return forcePersianNums;
    }

    public void setForcePersianNums(boolean forcePersianNums) {
        this.forcePersianNums = forcePersianNums;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        CharSequence newText = text;
        // The flag affects only text set from now on. Toggling it does not convert text already
        // shown.
        if (isForcePersianNums()) {
            newText = TextUtils.toPersianNumeric(text);
        }
        super.setText(newText, type);
    }
}
