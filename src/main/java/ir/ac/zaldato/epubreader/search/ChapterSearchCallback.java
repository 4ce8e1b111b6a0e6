/*
 * Receives progress counts, status messages and the final per-page results of a search through one
 * chapter.
 */
package ir.ac.zaldato.epubreader.search;

import java.util.List;

public interface ChapterSearchCallback {
	public void onSearchProgress(int completedPages, int totalPages, int totalResults);
	public void onSearchComplete(List<SearchPageResult> result, String keyword, ChapterSearchEngine searchEngine);
	public void onSearchMessage(String message);
}
