/*
 * Stand-in for HtmlSpanner's FontFamilySpan (not served by any registry): draws its text in the
 * family's typeface, made bold and/or italic as set.
 */
package ir.ac.zaldato.epubreader.htmlspanner.spans;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import ir.ac.zaldato.epubreader.htmlspanner.FontFamily;

public class FontFamilySpan extends MetricAffectingSpan {
    private final FontFamily fontFamily;
    private boolean bold;
    private boolean italic;

    public FontFamilySpan(FontFamily type) {
        this.fontFamily = type;
    }

    public FontFamily getFamily() {
        return fontFamily;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Bold and italic come from Typeface.create on the one default typeface; HtmlSpanner's span
     * uses the family's own bold or italic typeface where the family has one.
     */
    private void apply(TextPaint paint) {
        int style = (bold ? Typeface.BOLD : 0) | (italic ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(fontFamily.getDefaultTypeface(), style));
    }
}
