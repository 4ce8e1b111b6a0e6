/*
 * Paragraph alignment span that pushes text to the end edge: right for left-to-right text, left
 * for right-to-left.
 */
package ir.ac.zaldato.epubreader.htmlspanner.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public class AlignOppositeSpan implements AlignmentSpan {
    @Override
    public Layout.Alignment getAlignment() {
        return Layout.Alignment.ALIGN_OPPOSITE;
    }
}
