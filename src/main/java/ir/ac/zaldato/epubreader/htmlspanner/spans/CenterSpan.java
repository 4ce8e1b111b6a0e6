/*
 * Paragraph alignment span that centres every line of the paragraphs it covers.
 */
package ir.ac.zaldato.epubreader.htmlspanner.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public class CenterSpan implements AlignmentSpan {
    @Override
    public Layout.Alignment getAlignment() {
        return Layout.Alignment.ALIGN_CENTER;
    }
}
