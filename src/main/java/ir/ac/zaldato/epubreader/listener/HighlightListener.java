/*
 * Host callbacks that create a Highlight record for a span over a text range, or remove one by its
 * span.
 */
package ir.ac.zaldato.epubreader.listener;

import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.model.Highlight;

public interface HighlightListener {

    Highlight addHighlight(HighlightSpan span, int start, int end, CharSequence text);

    void removeHighlight(HighlightSpan span);
}
