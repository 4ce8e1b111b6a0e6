/*
 * Single callback signalling that a list has no items to show.
 */
package ir.ac.zaldato.bookreader.listener;

public interface EmptyListListener {
    public void onListIsEmpty();
}
