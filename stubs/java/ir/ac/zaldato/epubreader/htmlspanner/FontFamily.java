/*
 * Stand-in for HtmlSpanner's FontFamily (not served by any registry): a named typeface.
 */
package ir.ac.zaldato.epubreader.htmlspanner;

import android.graphics.Typeface;

public class FontFamily {
    private final String name;
    private final Typeface defaultTypeface;

    public FontFamily(String name, Typeface defaultTypeface) {
        this.name = name;
        this.defaultTypeface = defaultTypeface;
    }

    public Typeface getDefaultTypeface() {
        return defaultTypeface;
    }

    @Override
    public String toString() {
        return name;
    }
}
