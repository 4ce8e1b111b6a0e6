/*
 * Receives the result count for a keyword, then the index, position and offset of each result
 * visited.
 */
package ir.ac.zaldato.epubreader.listener;

public interface SearchListener {
    void onSearchCompleted(int resultCount, String searchKeyword);

    void onGotoResult(int resultIndex, int position, int offset);
}
