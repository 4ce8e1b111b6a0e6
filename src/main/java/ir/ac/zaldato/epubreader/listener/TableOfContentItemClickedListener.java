/*
 * Notified, when a table-of-contents entry is tapped, with its list position, its chapter's index
 * and the page index in that chapter.
 */
package ir.ac.zaldato.epubreader.listener;

public interface TableOfContentItemClickedListener {
    void onTableOfContentItemClicked(int position, int chapterIndex, int pageIndex);
}
