/*
 * Notified with the list position when a search result entry is tapped.
 */
package ir.ac.zaldato.epubreader.listener;

public interface ResultItemClickedListener {
    void onResultItemClicked(int position);
}
