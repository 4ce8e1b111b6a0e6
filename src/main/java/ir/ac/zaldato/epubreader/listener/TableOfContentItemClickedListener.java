/*
 * Notified with an index, position and offset when a table-of-contents entry is tapped.
 */
package ir.ac.zaldato.epubreader.listener;

public interface TableOfContentItemClickedListener {
    void onTableOfContentItemClicked(int resultIndex, int position, int offset);
}
