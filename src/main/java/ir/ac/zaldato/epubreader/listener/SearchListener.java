/*
 * Receives the result count for a keyword, then, for each result visited, the page it is on, its
 * index and the result count.
 */
package ir.ac.zaldato.epubreader.listener;

public interface SearchListener {
    void onSearchCompleted(int resultCount, String searchKeyword);

    void onGotoResult(int page, int resultIndex, int resultCount);
}
