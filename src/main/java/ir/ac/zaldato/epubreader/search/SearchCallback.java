/*
 * Receives progress counts, status messages and the final per-page results of a whole-book search.
 */
package ir.ac.zaldato.epubreader.search;

import java.util.List;

public interface SearchCallback {
	public void onSearchProgress(int completedPages, int totalPages, int totalResults);
	public void onSearchComplete(List<SearchPageResult> result, String keyword, EpubSearchEngine searchEngine);
	public void onSearchMessage(String message);
}
