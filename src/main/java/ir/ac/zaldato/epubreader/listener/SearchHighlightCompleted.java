/*
 * Notified, with an ISearch to navigate the results, when search highlighting completes.
 */
package ir.ac.zaldato.epubreader.listener;

public interface SearchHighlightCompleted {
    void onSearchHighlightCompleted(ISearch search);
}
