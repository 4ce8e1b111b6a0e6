/*
 * Clickable span that marks a highlighted text range, either by painting a background colour or by
 * underlining it, and can be restyled in place. updateDrawState keeps the paint Android hands it,
 * so update can reapply a new style and redraw without replacing the span.
 */
package ir.ac.zaldato.epubreader.htmlspanner.spans;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import ir.misalia.tools.MLog;

public class HighlightSpan extends ClickableSpan {
    @ColorInt
    private int color;

    /**
     * When true the text is underlined and the colour is not painted as a background.
     */
    private boolean underline;

    private TextPaint textPaint;

    public HighlightSpan(@ColorInt int color, boolean underline) {
        this.color = color;
        this.underline = underline;
    }

    @Override
    public void onClick(@NonNull View widget) {

        MLog.d("HighlightSpan clicked!");
    }

    @Override
    public void updateDrawState(@NonNull TextPaint textPaint) {
        this.textPaint = textPaint;
        if (!underline) {
            textPaint.bgColor = color;
            textPaint.setUnderlineText(false);
        } else {
            textPaint.setUnderlineText(true);
        }
    }

    public void update(@ColorInt int color, boolean underline, View widget) {
        this.color = color;
        this.underline = underline;
        // Reuses the paint captured during the last draw, so a draw must already have happened;
        // invalidate then forces a redraw with the new style.
        updateDrawState(textPaint);
        widget.invalidate();
    }

    public int getColor() {
        return this.color;
    }

    public boolean isUnderline() {
        return underline;
    }
}
