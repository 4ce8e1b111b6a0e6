/*
 * Runs a keyword search over every page of a PdfFile on a background thread and serves the hits
 * grouped by page or by one running index. doSearch resets the shared result state and starts a
 * SearchThread. That thread appends one list per page to searchHits, counts hits in resultCount,
 * and posts progress and completion to the SearchListener through a Handler. getPageHits and
 * getResultAt read the same lists, so they see partial results while a search is still running.
 * end() stops the worker and clears everything back to Idle.
 */
package com.github.barteksc.pdfviewer.search;

import android.os.Handler;

import com.github.barteksc.pdfviewer.PdfFile;

import java.util.ArrayList;
import java.util.List;

import org.benjinus.pdfium.search.SearchHit;
import org.benjinus.pdfium.search.TextSearchContext;

public class SearchHandler {

    int nextIndex = 0;
    public String keyword;
    SearchThread searchThread;
    SearchListener listener;
    /**
     * Running total over all pages, raised by the worker thread by each page's hits as it adds the
     * page; getResultAt uses it as the upper bound for a valid index.
     */
    int resultCount;
    PdfFile pdfFile;
    int size = 0;
    /**
     * One entry per searched page, added in page order starting at page 0, so position i holds the
     * hits of page i.
     */
    List<List<SearchResult>> searchHits;
    SearchState searchState = SearchState.Idle;
    /**
     * Built during construction, so posted callbacks run on the thread that created this
     * SearchHandler, which therefore needs a Looper.
     */
    Handler handler = new Handler();

    public enum SearchState {
        Idle,
        Searching,
        ShowResult,

    }

    public SearchHandler(PdfFile pdffile) {
        pdfFile = pdffile;
    }


    /**
     * The worker checks its interrupt flag at the start of each page and, under this object's lock,
     * before it adds a page or reports its end, so a page already in progress is dropped.
     */
    public synchronized void end() {

        if (searchThread != null && searchThread.isAlive())
            searchThread.interrupt();
        size = 0;
        searchHits = new ArrayList<>();
        resultCount = 0;
        keyword = "";
        searchState = SearchState.Idle;
    }


    public synchronized void doSearch(String query, SearchListener searchListener) {
        // Hits are cleared before the input is checked, so a null or empty keyword leaves an empty
        // result while the old keyword, listener and state stay as they were.
        searchHits = new ArrayList<>();
        nextIndex = 0;
        if (query == null || query.isEmpty())
            return;
        listener = searchListener;
        keyword = query;
        resultCount = 0;
        // Stops the previous worker before the new one starts; it drops the page it is on, so two
        // threads do not append to the fresh list.
        if (searchThread != null && searchThread.isAlive())
            searchThread.interrupt();
        searchState = SearchState.Searching;

        searchThread = new SearchThread();
        searchThread.start();
    }


    public SearchState getSearchState() {
        return searchState;
    }

    public int resultCount() {
        return resultCount;
    }

    public void resetIterator() {
        nextIndex = -1;
    }

    public boolean isSearching() {
        return (searchState == SearchState.Searching);
    }

    private class SearchThread extends Thread {

        @Override
        public void run() {
            final int pageCount = pdfFile.getPagesCount();
            for (int i = 0; i < pageCount; i++) {
                // a newer search or end() has cancelled this one
                if (isInterrupted())
                    return;
                TextSearchContext searchContext = pdfFile.getCore().newPageSearch(i, keyword, false, false);
                List<SearchResult> pageResult = new ArrayList<>();

                // searchNext is always called once per page even if nothing matches; a null hit
                // ends that page.
                do {
                    SearchHit hit = searchContext.searchNext();
                    if (hit == null) {
                        break;
                    }
                    pageResult.add(new SearchResult(pdfFile, hit));
                } while (searchContext.hasNext());
                // Empty pages are added too; without them the list positions would no longer match
                // page numbers. A search cancelled while on this page adds nothing.
                synchronized (SearchHandler.this) {
                    if (isInterrupted())
                        return;
                    resultCount += pageResult.size();
                    searchHits.add(pageResult);
                }
                if (listener != null) {
                    // Zero-based index of the page just finished, so the last progress call
                    // reports pageCount - 1 searched pages.
                    final int passedPages = i;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSearchProgress(passedPages, pageCount, resultCount);
                        }
                    });
                }
            }
            // The state changes before the completion callback is posted, so a listener sees
            // ShowResult when it runs; a search cancelled on its last page, or after its post,
            // leaves the state and the listener alone.
            synchronized (SearchHandler.this) {
                if (isInterrupted())
                    return;
                searchState = SearchState.ShowResult;
            }
            if (listener != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchThread == SearchThread.this && searchState == SearchState.ShowResult)
                            listener.onSearchCompleted(resultCount);
                    }
                });


        }
    }

    /**
     * Returns an empty list, never null, for a negative page, a page not yet searched, or when no
     * search has run.
     */
    public synchronized List<SearchResult> getPageHits(int page) {
        if (searchHits == null || page < 0 || page >= searchHits.size())
            return new ArrayList<>();
        List<SearchResult> result = searchHits.get(page);
        if (result != null)
            return result;
        else
            return new ArrayList<>();
    }


    /**
     * Maps a running index across all pages to one hit by adding up page sizes. Example: pages
     * holding 2, 0 and 3 hits with index 3: page 0 gives pos 2, page 1 is skipped, page 2 has 3 +
     * 2 > 3, so its item 3 - 2 = 1 is returned.
     */
    public synchronized SearchResult getResultAt(int index) {
        if (searchHits == null)
            return null;
        if (index < 0 || index >= resultCount)
            return null;
        int pageCount = searchHits.size();
        int pos = 0;
        for (int i = 0; i < pageCount; i++) {
            List<SearchResult> resList = searchHits.get(i);
            if (resList == null || resList.size() == 0)
                continue;
            if (resList.size() + pos > index) {
                return resList.get(index - pos);
            } else {
                pos += resList.size();
            }
        }
        return null;
    }

    public interface SearchListener {
        /**
         * Called when searching completely done.
         */
        void onSearchCompleted(int resultCount);

        /**
         * Call when in searching progress.
         */
        void onSearchProgress(int searchedPagesCount, int pageCount, int resultCount);
    }
}
