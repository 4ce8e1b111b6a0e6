/*
 * Navigation handle that jumps to a search result by its index.
 */
package ir.ac.zaldato.epubreader.listener;

public interface ISearch {

    void goToResult(int resultIndex);
}
