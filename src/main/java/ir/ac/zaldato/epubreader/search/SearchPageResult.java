package ir.ac.zaldato.epubreader.search;

import ir.ac.zaldato.epubreader.tools.Chapter;

import java.util.List;

/**
 * The hits of a search keyword on one page of one chapter (section): how many, a snippet in HTML
 * with the words marked, and, from ChapterSearchEngine, where each hit starts and ends on the page.
 */
public class SearchPageResult {

    private int sectionIndex;
    private int pageNumber;
    private int count;
    private String snippet;
    private Chapter chapter;
    private List<Integer> startIndices;
    private List<Integer> endIndices;

    public List<String> words;

    public SearchPageResult(int sectionIndex, int pageNumber, int count, String snippet, Chapter chapter) {
        this.sectionIndex = sectionIndex;
        this.pageNumber = pageNumber;
        this.count = count;
        this.snippet = snippet;
        this.chapter = chapter;
    }

    public SearchPageResult(int sectionIndex, int pageNumber, int count, String snippet, Chapter chapter,
                            List<Integer> startIndices, List<Integer> endIndices) {
        this(sectionIndex, pageNumber, count, snippet, chapter);
        this.startIndices = startIndices;
        this.endIndices = endIndices;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    /** From ChapterSearchEngine, the index of the page within its chapter; from EpubSearchEngine, the
     * book's page number that the section's page marker gives in the search file. */
    public int getPageNumber() {
        return pageNumber;
    }

    /** Page number in the whole book, counted from 1, which a search file's result (no hit indices) holds. */
    public int getRealPageNumber() {
        return startIndices == null ? pageNumber : chapter.getPageOffset() + pageNumber + 1;
    }

    public int getCount() {
        return count;
    }

    public String getSnippet() {
        return snippet;
    }

    public List<Integer> getStartIndices() {
        return startIndices;
    }

    public List<Integer> getEndIndices() {
        return endIndices;
    }
}
