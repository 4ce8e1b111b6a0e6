/*
 * Callbacks from a reader page to its host for paging, book info lookup, image zoom and top-bar
 * visibility; both paging methods return a boolean.
 */
package ir.ac.zaldato.epubreader.listener;

import android.text.style.ImageSpan;

import ir.ac.zaldato.epubreader.tools.EpubInfo;

public interface EpubPageListener {

    boolean prePage();

    boolean nextPage();

    EpubInfo getEpubInfo();

    void zoomInBookImage(ImageSpan span, int x, int y);

    void toggleTopBar();

    void hideTopBar();
}
