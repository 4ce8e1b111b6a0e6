/*
 * Line-height span that resizes the lines it covers, either by scaling the font's natural height
 * by a factor or by forcing an absolute pixel height.
 */
package ir.ac.zaldato.epubreader.htmlspanner.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class VerticalMarginSpan implements LineHeightSpan {
    private final Float factor;
    private final Integer absolute;

    public VerticalMarginSpan(Float factor) {
        this.factor = factor;
        this.absolute = null;
    }

    public VerticalMarginSpan(Integer absolute) {
        this.absolute = absolute;
        this.factor = null;
    }

    public Float getFactor() {
        return factor;
    }

    public Integer getAbsolute() {
        return absolute;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v, Paint.FontMetricsInt fm) {
        // Only descent moves and ascent stays, so the line grows or shrinks below the baseline.
        // For example, ascent -20, descent 5 and factor 1.5 give a height of 25 * 1.5 = 37, so
        // descent becomes -20 + 37 = 17.
        int originalHeight = Math.abs(fm.descent - fm.ascent);
        int newHeight;
        if (factor != null) {
            newHeight = (int) (originalHeight * factor);
        } else if (absolute != null) {
            newHeight = absolute;
        } else {
            // Reached only when a constructor was given null; the height is then left unchanged.
            newHeight = originalHeight;
        }
        fm.descent = fm.ascent + newHeight;
    }
}
