/*
 * Notified with the chapter once that chapter's pagination has completed.
 */
package ir.ac.zaldato.epubreader.listener;

import ir.ac.zaldato.epubreader.tools.Chapter;

public interface IPaginationComplete {
    void onPaginationComplete(Chapter chapter);
}
