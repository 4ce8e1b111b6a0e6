/*
 * Notified with the list position when a highlight entry is tapped.
 */
package ir.ac.zaldato.epubreader.listener;

public interface HighlightListItemClickedListener {
    void onHighlightListItemClicked(int position);
}
