/*
 * A centred TextView drawn with an icon font that keeps the view's current style. setIconText
 * shows plain text as given. For input such as "icon_home #ff0000", it shows the string resource
 * named by the first word in that font and sets the text colour from the optional second word.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import ir.misalia.tools.FontCache;

public class IconTextView extends AppCompatTextView {
    private Context context;

    public IconTextView(Context context) {
        super(context);
        this.context = context;
        createView();
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        createView();
    }

    /**
     * text must not be null, and the first word must match a string resource in the app package. A
     * colour word that Color.parseColor rejects is ignored, leaving the current colour.
     */
    public void setIconText(String text) {
        if (text.startsWith("icon_")) {
            String[] strs = text.split(" ");
            if (strs.length > 0) {
                int id = getContext().getResources().getIdentifier(strs[0], "string", getContext().getPackageName());
                if (strs.length > 1)
                    try {
                        int color = Color.parseColor(strs[1]);
                        setTextColor(color);
                    } catch (Exception e) {

                    }
                setText(id);
            }
        } else
            setText(text);
    }

    private void createView() {
        Typeface currentFont = getTypeface();
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        // Reuses the existing style, such as bold, so XML text style survives the font swap;
        // without a current typeface it falls back to NORMAL.
        setTypeface(FontCache.get(context, "fonts/icon_font.ttf"), currentFont != null ? currentFont.getStyle() : Typeface.NORMAL);
    }
}
