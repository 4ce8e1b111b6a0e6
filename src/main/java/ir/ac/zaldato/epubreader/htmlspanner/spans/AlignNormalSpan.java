/*
 * Paragraph alignment span that places text at the start edge of the layout direction.
 */
package ir.ac.zaldato.epubreader.htmlspanner.spans;

import android.text.Layout;
import android.text.style.AlignmentSpan;

public class AlignNormalSpan implements AlignmentSpan {

    @Override
    public Layout.Alignment getAlignment() {
        return Layout.Alignment.ALIGN_NORMAL;
    }
}
