/*
 * Finds a keyword in the pages of one chapter on a background thread and reports back through a
 * ChapterSearchCallback. searchAsync starts a ChapterSearchThread, whose doInBackground hands each
 * page's markup to search. search folds the key and the text by the public flags, runs KMP over
 * the characters outside angle-bracket tags, and builds one highlighted excerpt per page.
 * Progress, status messages and the final list reach the UI thread through AsyncTask's progress
 * and post-execute hooks. The chapter holds the shared state: its pagination status, the running
 * thread, the keyword and the stored results.
 */
package ir.ac.zaldato.epubreader.search;

import android.os.AsyncTask;

import ir.ac.zaldato.epubreader.tools.Chapter;
import ir.misalia.tools.MLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ChapterSearchEngine {

    SearchPageResult searchPageResult;

    /**
     * search reads these flags each time a page is searched; they are not captured when
     * searchAsync starts.
     */
    public boolean ignoreCase;
    public boolean fixKafYa;
    public boolean ignoreHamza;

    public Chapter chapter;

    public ChapterSearchEngine(Chapter chapter) {
        this.chapter = chapter;
    }

    public void searchAsync(final String keyword, final ChapterSearchCallback callback) {

        // The anonymous subclass captures keyword and callback, so each call gets its own pairing;
        // a null callback lets the task run with its results dropped.
        ChapterSearchThread search = new ChapterSearchThread(chapter, keyword) {
            @Override
            public SearchPageResult searchInPage(int sectionIndex, int pageNumber, String text) {

                return search(sectionIndex, pageNumber, text, keyword);

            }

            @Override
            public void onProgress(int completedPages, int totalPages, int totalResults) {

                if (callback != null) {
                    callback.onSearchProgress(completedPages, totalPages, totalResults);
                }

            }

            @Override
            public void onSearchCompleted(List<SearchPageResult> result) {

                if (callback != null) {
                    callback.onSearchComplete(result, keyword, ChapterSearchEngine.this);
                }

            }

            @Override
            public void onMessage(String message) {

                if (callback != null) {
                    callback.onSearchMessage(message);
                }

            }

        };

        // execute starts the background work first, so the chapter is given the thread while the
        // search may already be running.
        search.execute();

        chapter.setSearchThread(search);

    }

    // KMP failure table
    private int[] computeFailure(char[] keys) {
        // f[i] is the length of the longest proper prefix of keys[0..i] that is also its suffix;
        // for "abab" the loop yields 0, 0, 1, 2, so a mismatch after three matched characters
        // resumes at j = 1 rather than 0.
        int[] f = new int[keys.length];

        int j = 0;

        for (int i = 1; i < keys.length; i++) {
            while (j > 0 && keys[j] != keys[i])
                j = f[j - 1];
            if (keys[j] == keys[i])
                j++;
            f[i] = j;
        }

        return f;
    }

    /**
     * Returns null when the key never occurs in the page's visible text; otherwise returns one
     * result with the match count, an HTML excerpt and raw offsets. key must be non-empty: with
     * length zero, the modulo on tagsBefore throws ArithmeticException.
     */
    public SearchPageResult search(int sectionIndex, int pageNumber, String text, String key) {

        List<Integer> startIndices = new ArrayList<>();
        List<Integer> endIndices = new ArrayList<>();


        char[] keys = new char[key.length()];

        for(int i = 0; i < keys.length; i++) {
            char c = key.charAt(i);
            // Key and text are folded by the same rules, so both compare in one form; 'A' to 'Z'
            // (strictly between '@' and '[') get bit 0x20 set, turning 'B' (0x42) into 'b' (0x62).
            if(ignoreCase && c > '@' && c < '[')
                c |= 0x20;
            // fixKafYa folds the Persian kaf and yeh into their Arabic forms; ignoreHamza folds
            // alef, yeh and waw carrying hamza or madda into the bare letters.
            if(fixKafYa && c == 'ک')
                c = 'ك';
            if(fixKafYa && c == 'ی')
                c = 'ي';
            if(ignoreHamza && (c == 'أ' || c == 'إ' || c == 'آ'))
                c = 'ا';
            if(ignoreHamza && c == 'ئ')
                c = 'ي';
            if(ignoreHamza && c == 'ؤ')
                c = 'و';
            keys[i] = c;
        }

        char[] chars = text.toCharArray();
        int[] failure = computeFailure(keys);
        boolean outsideTag = true;

        int j = 0;
        int k, tagCharsCount = 0;

        int resultCount = 0;
        int charsCount = text.length();

        List<int[]> inds = new ArrayList<>();
        List<String> words = new ArrayList<>();
        // the tag characters seen before each of the last keys.length text characters
        int[] tagsBefore = new int[keys.length];
        int textCharsCount = 0;

        for(int i = 0; i < charsCount; i++) {

            char c = chars[i];
            if(ignoreCase && c > '@' && c < '[')
                c |= 0x20;
            if(fixKafYa) {
                if(c == 'ک')
                    c = 'ك';
                else if(c == 'ی')
                    c = 'ي';
            }
            if(ignoreHamza) {
                if(c == 'أ' || c == 'إ' || c == 'آ')
                    c = 'ا';
                else if(c == 'ئ')
                    c = 'ي';
                else if(c == 'ؤ')
                    c = 'و';
            }

            // No folding rule produces or alters '<' or '>', so tag detection works on folded
            // text; everything from '<' through the next '>' is counted and skipped, so matches
            // may span markup.
            if(c == '<') {
                outsideTag = false; tagCharsCount++;
                continue;
            }
            if(c == '>') {
                outsideTag = true; tagCharsCount++;

                continue;
            }
            if(!outsideTag)
            {
                tagCharsCount++;
                continue;
            }

            // Ring of keys.length slots holding the tag count seen before each recent text
            // character; after a full match, the slot about to be reused belongs to the match's
            // first character.
            tagsBefore[textCharsCount++ % keys.length] = tagCharsCount;

            while (j > 0 && keys[j] != c)
                j = failure[j - 1];
            if (keys[j] == c)
                j++;
            if (j == keys.length) {
                // the tag characters inside the match: those seen since its first text character
                int matchTagsCount = tagCharsCount - tagsBefore[textCharsCount % keys.length];
                // k is the raw offset of the first matched character: for key "abc" in "ab<i>c",
                // the match ends at i = 5 with 3 tag characters inside, so k = 5 - 3 + 1 - 3 = 0.
                k = (i - keys.length + 1 - matchTagsCount);
                inds.add(new int[] {k, i});

                // Offsets index the raw page string including markup; the start is inclusive and
                // the end (i + 1) is exclusive.
                startIndices.add(k);
                endIndices.add(i + 1);

                // The word keeps any markup inside the match, so the highlight step can find it
                // verbatim in the excerpt.
                words.add(new String(chars, k, keys.length + matchTagsCount));

                resultCount++;
                // Restarting at 0 instead of using the failure table keeps matches from
                // overlapping: "aa" in "aaaa" is found at 0 and 2 only.
                j = 0;
            }
        }

        if(resultCount == 0)
            return null;

        // Both window edges are measured from the match start k: with k = 120, the window is 70 to
        // 170, clamped to 0 and charsCount.
        int len = 50;

        // extend indices
        for(int i = 0; i < resultCount; i ++) {

            int x = inds.get(i)[0];
            inds.set(i, new int[]{
                    x - len < 0 ? 0 : x - len,
                    x + len > charsCount ? charsCount : x + len
            });
        }

        String whitespace = " \r\n\t";
        // trim start
        for(int i = 0; i < resultCount; i ++) {

            int x = inds.get(i)[0];

            // Moves the start back to the nearest whitespace at or before it, or to 0, so an
            // excerpt does not begin mid-word.
            while (x > 0 && whitespace.indexOf(chars[x]) < 0) {
                x--;
            }

            inds.set(i, new int[]{x, inds.get(i)[1]});
        }

        // trim end
        for(int i = 0; i < resultCount; i ++) {

            int x = inds.get(i)[1];

            // Moves the end forward to the next whitespace or to charsCount; since the end is
            // exclusive, that whitespace is left out.
            while (x < (charsCount) && whitespace.indexOf(chars[x]) < 0) {
                x++;
            }

            inds.set(i, new int[]{inds.get((i)) [0], x});
        }

        // create result
        int[] pre = inds.get(0);
        List<int[]> newInds = new ArrayList<>();
        int[] range;
        for(int i = 1; i < resultCount; i ++) {

            range = inds.get(i);

            // Windows arrive in start order because matches were found left to right; an
            // overlapping pair such as [10,80] and [60,140] becomes [10,140], while touching
            // windows stay separate.
            if(pre[1] > range[0]) {
                pre = new int[]{ pre[0], range[1] };
            } else {
                newInds.add(pre);
                pre = range;
            }

        }
        // Flushes the last pending window; at least one exists because resultCount is positive
        // here.
        newInds.add(pre);

        String ret = "";
        String excerpt;
        int from, to;
        String str = "";
        for(int i = 0; i < inds.size(); i++) {
            str += ", " + i;
        }
        for(int i = 0; i < newInds.size(); i ++) {


            from = newInds.get(i)[0];
            to = newInds.get(i)[1];

            // Ellipses mark an excerpt cut from inside the page and are left off at either page
            // edge.
            excerpt = (from == 0 ? "" : "...") + text.substring(from, to) + (to == text.length() ? "" : "...");

            if(ret.isEmpty())
                ret += excerpt;
            else
                ret += "<br/>" + excerpt;

        }

        // The set drops repeated match texts so each is wrapped once; replace marks every
        // occurrence in the excerpts, including ones the non-overlapping scan skipped.
        for(String wrd : new LinkedHashSet<>(words))
            ret = ret.replace(wrd, "<font color='red'>" + wrd + "</font>");



        // startIndices, endIndices and words each hold one entry per match, in text order,
        // duplicates included.
        SearchPageResult pageResult = new SearchPageResult(sectionIndex, pageNumber, resultCount, ret, chapter, startIndices, endIndices);
        pageResult.words = words;
        return pageResult;
    }

    private char getCompiledChar(char c, SearchOptions options) {

        boolean ignoreCase = options.ignoreCase;
        boolean fixKafYa = options.fixKafYa;
        boolean ignoreHamza = options.ignoreHamza;

        if(ignoreCase && c > '@' && c < '[')
            c |= 0x20;
        if(fixKafYa && c == 'ک')
            c = 'ك';
        if(fixKafYa && c == 'ی')
            c = 'ي';
        if(ignoreHamza && (c == 'أ' || c == 'إ' || c == 'آ'))
            c = 'ا';
        if(ignoreHamza && c == 'ئ')
            c = 'ي';
        if(ignoreHamza && c == 'ؤ')
            c = 'و';

        return c;
    }

    /**
     * Walks the chapter's pages in order on a worker thread; the subclass supplies the per-page
     * search and the handlers, which AsyncTask calls on the UI thread.
     */
    public static abstract class ChapterSearchThread extends AsyncTask<Void, Integer, List<SearchPageResult>> {


        private Chapter chapter;
        private String searchKeyword;

        public ChapterSearchThread(Chapter chapter, String searchKeyword) {
            this.chapter = chapter;
            this.searchKeyword = searchKeyword;
        }

        /**
         * Returns null if cancelled before starting; returns an empty list without searching,
         * after marking the search paused, while the chapter is still paginating.
         */
        @Override
        protected List<SearchPageResult> doInBackground(Void[] objects) {

            if (isCancelled())
                return null;

            int sectionIndex = chapter.getIndex();

            // A progress call with no values makes onProgressUpdate post the status message.
            publishProgress();

            List<SearchPageResult> result = new ArrayList<>();
            SearchPageResult spr;

            int totalResultCount = 0;

            if (!chapter.isPaginatingFinished()) {
                chapter.setSearchPaused(true);
                return result;
            }

            try {

                chapter.setSearchPaused(false);
                chapter.setSearchStarted(true);
                chapter.setSearchKeyword(searchKeyword);
                // Clears the stored results first; the full list replaces them only once the loop
                // ends.
                chapter.setSearchResult(new ArrayList<SearchPageResult>());

                int pageCount = chapter.getPageCount();

                for (int i = 0; i < pageCount; i ++) {

                    String chapterContent = chapter.getPage(i);

                    spr = searchInPage(sectionIndex, i, chapterContent);

                    if (spr != null) {

                        result.add(spr);

                        totalResultCount += spr.getCount();

                    }

                    // completedPages is the zero-based index of the page just searched, so the
                    // last update reports pageCount - 1 of pageCount.
                    publishProgress(i, pageCount, totalResultCount);

                }


            } catch (Exception e) {

                // A failure stops the scan, but the results gathered so far are still stored and
                // returned.
                MLog.e(e);

            }

            chapter.setSearchResult(result);

            return result;
        }

        public abstract SearchPageResult searchInPage(int sectionIndex, int pageNumber, String content);

        @Override
        protected void onPostExecute(List<SearchPageResult> searchResult) {

            // Replaces null with an empty list so the completion handler never receives null.
            if (searchResult == null)
                searchResult = new ArrayList<>();

            onSearchCompleted(searchResult);

        }

        public abstract void onSearchCompleted(List<SearchPageResult> result);

        @Override
        protected void onProgressUpdate(Integer[] progress) {

            // An empty array comes from the bare publishProgress call; a three-value array carries
            // page index, page count and running total.
            if (progress == null || progress.length == 0) {
                onMessage("در حال آماده‌سازی...");
            }

            if (progress != null && progress.length == 3) {
                onProgress(progress[0], progress[1], progress[2]);
            }

        }

        public abstract void onProgress(int completedPages, int totalPages, int totalResults);
        /**
         * Does nothing by default; searchAsync overrides it to forward to the callback.
         */
        public void onMessage(String message) { }

    }

}
