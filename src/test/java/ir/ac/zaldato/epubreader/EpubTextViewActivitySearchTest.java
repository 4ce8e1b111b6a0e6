/*
 * Robolectric tests that drive the reader activity through its table of contents dialog, its
 * in-book search and its highlight list dialog. The static helpers of EpubTextViewActivityTest
 * start the activity and run the main looper; open() returns only once every chapter is paginated.
 * Each test acts through views or dialogs, then idles the looper so that posted work and
 * background results reach the UI before anything is asserted. The search tests poll each
 * chapter's search task with waitForSearch, then check the results against pagesWithWord, which
 * scans the same chapter pages that the activity paginated.
 */
package ir.ac.zaldato.epubreader;

import static ir.ac.zaldato.epubreader.EpubTextViewActivityTest.idle;
import static ir.ac.zaldato.epubreader.EpubTextViewActivityTest.open;
import static ir.ac.zaldato.epubreader.EpubTextViewActivityTest.pageText;
import static ir.ac.zaldato.epubreader.EpubTextViewActivityTest.typePageNumber;
import static ir.ac.zaldato.epubreader.EpubTextViewActivityTest.waitForPages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.search.SearchPageResult;
import ir.ac.zaldato.epubreader.tools.Chapter;
import ir.ac.zaldato.epubreader.widget.SimpleProgressView;
import ir.misalia.tools.utils.TextUtils;

/** Table of contents, search in the book and the highlight list of the reader. */
@RunWith(RobolectricTestRunner.class)
public class EpubTextViewActivitySearchTest {

    /**
     * The search term. The test book holds it on more than four pages, as asserted below, and one
     * result row shows it spelled with Arabic letters, so search has to match both spellings.
     */
    private static final String WORD = "کتاب";

    @Before
    public void writeBook() throws Exception {
        // Runs before each test, so every test starts from the book that EpubTestBook.write puts
        // in place for user 7 and book 42, the ids the intents carry.
        EpubTestBook.write(RuntimeEnvironment.getApplication(), 7, 42);
    }

    /**
     * Returns the bound row view at an adapter position. findViewHolderForAdapterPosition finds
     * only rows that have been laid out, so the scroll followed by idle(100) must come first;
     * without it, rows off screen would give null and itemView would throw.
     */
    private static View row(Dialog dialog, int listId, int position) {
        RecyclerView list = dialog.findViewById(listId);
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The label the dialogs show for a 1-based book page number, built from the same prefix and
     * TextUtils.toPersianNumeric so that it compares equal to the row's text.
     */
    private static String pageLabel(int number) {
        return TextUtils.toPersianNumeric("صفحه " + number);
    }

    /**
     * setIconified(false) opens the search field, and setQuery with submit set to true fires the
     * query-submit listener as if the user had pressed search.
     */
    private static void search(EpubTextViewActivity activity, String query) {
        SearchView searchView = activity.findViewById(R.id.epub_searchView);
        searchView.setIconified(false);
        searchView.setQuery(query, true);
    }

    /** Waits until the search of every chapter has ended and none waits for its pagination. */
    private static void waitForSearch(EpubTextViewActivity activity, boolean paused) throws Exception {
        // Up to 3000 rounds of 50 ms looper time each. The real 10 ms sleep lets the background
        // search tasks progress, since idle only runs main-looper work. With paused set to true it
        // waits for chapters whose search stopped because they have no pages yet.
        for (int i = 0; i < 3000; i++) {
            idle(50);
            boolean done = true;
            // The &= goes through every chapter, and a chapter with no search task yet counts as
            // not done, which covers the moment just after submit.
            for (Chapter chapter : activity.epubInfo.chapters)
                done &= chapter.getSearchThread() != null && chapter.isSearchPaused() == paused
                        && chapter.getSearchThread().getStatus() == AsyncTask.Status.FINISHED;
            if (done)
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("the search did not end");
    }

    /** Section and page index of every page that holds the word, Arabic kaf and yeh read as Persian. */
    private static List<int[]> pagesWithWord(EpubTextViewActivity activity) throws Exception {
        // The pairs come out in chapter order, then page order, the order the result list is
        // expected to follow, since the tests index this list by adapter position.
        List<int[]> pages = new ArrayList<>();
        for (Chapter chapter : activity.epubInfo.chapters)
            for (int p = 0; p < chapter.getPageCount(); p++)
                if (chapter.getPage(p).replace('ك', 'ک').replace('ي', 'ی').contains(WORD))
                    pages.add(new int[]{chapter.getIndex(), p});
        return pages;
    }

    @Test
    public void tableOfContentListsChaptersWithPagesAndOpensTheChosenOne() throws Exception {
        EpubTextViewActivity activity = open().get();
        activity.findViewById(R.id.btnTableOfContent).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Three entries while chapter indexes run to 3: list position p shows chapter p + 1, and
        // chapter 0 has no entry.
        assertEquals(3, ((RecyclerView) dialog.findViewById(R.id.tableOfContentList)).getAdapter().getItemCount());
        View row = row(dialog, R.id.tableOfContentList, 2);
        Chapter third = activity.epubInfo.getChapter(3);
        assertEquals("فصل 3", text(row, R.id.tvTOCItem));
        // getPageOffset is the 0-based count of book pages before the chapter, so its first page
        // is shown as offset + 1.
        assertEquals(pageLabel(third.getPageOffset() + 1), text(row, R.id.tvPageNumber));

        // Choosing the row closes the dialog and opens the chapter's first page; idle(500) lets
        // that run.
        row.performClick();
        idle(500);
        assertFalse(dialog.isShowing());
        assertEquals(3, activity.epubInfo.chapterIndex);
        assertEquals(third.getPages().get(0).toString(), pageText(activity));
        assertEquals(third.getPageOffset() + 1, activity.getRealPageNumber());
    }

    @Test
    public void searchListsEveryPageWithTheWordOpensOneAndMovesThroughThem() throws Exception {
        EpubTextViewActivity activity = open().get();
        View progress = activity.findViewById(R.id.epub_searchProgressView);
        search(activity, WORD);
        // The progress view is visible right after submit, before the looper has run any search
        // work.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitForSearch(activity, false);
        assertEquals(View.GONE, progress.getVisibility());
        // the last progress is of the last chapter's last page
        int lastPages = activity.epubInfo.getChapter(3).getPageCount();
        // Integer division of a 0-based page index. For example, if the last chapter has 8 pages,
        // the expected value is 7 * 100 / 8 = 87, not 100.
        assertEquals((lastPages - 1) * 100 / lastPages,
                ((SimpleProgressView) activity.findViewById(R.id.epub_searchProgressBar)).getProgress());

        List<int[]> expected = pagesWithWord(activity);
        assertTrue(expected.size() > 4);
        // No code here opens this dialog: the activity shows the result list by itself once the
        // search ends.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(expected.size(), ((RecyclerView) dialog.findViewById(R.id.searchResultList)).getAdapter().getItemCount());
        int[] last = expected.get(expected.size() - 1);
        View row = row(dialog, R.id.searchResultList, expected.size() - 1);
        assertEquals(pageLabel(activity.epubInfo.getChapter(last[0]).getPageOffset() + last[1] + 1),
                text(row, R.id.result_pageNumber));
        assertTrue(text(row, R.id.result_tv).contains("كتابي"));

        // Stops at the first chosen whose previous entry is in chapter 2. For hits [ch1 p0, ch1
        // p2, ch2 p1, ...] chosen ends at 3. Starting at 1 keeps chosen - 1 valid for the two back
        // steps below.
        int chosen = 1;
        while (expected.get(chosen - 1)[0] != 2)
            chosen++;
        row(dialog, R.id.searchResultList, chosen).performClick();
        idle(500);
        assertFalse(dialog.isShowing());
        assertShown(activity, expected.get(chosen));
        Spanned shown = (Spanned) ((TextView) activity.findViewById(R.id.epubTextview)).getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        // split with limit -1 keeps trailing empty parts, so a match at the very end still counts.
        // The word appears parts - 1 times: for the text "a WORD b WORD", 3 parts give 2 expected
        // marks.
        assertEquals(pageText(activity).split(WORD, -1).length - 1, marks.length);
        for (BackgroundColorSpan mark : marks)
            assertEquals(WORD, shown.subSequence(shown.getSpanStart(mark), shown.getSpanEnd(mark)).toString());
        TextView navText = activity.findViewById(R.id.searchNav_text);
        // The navigation text is 1-based: adapter position chosen reads as chosen + 1 of the
        // total.
        assertEquals(TextUtils.toPersianNumeric((chosen + 1) + " از " + expected.size()), navText.getText().toString());

        activity.findViewById(R.id.searchNav_next).performClick();
        idle(500);
        assertShown(activity, expected.get(chosen + 1));
        assertEquals(TextUtils.toPersianNumeric((chosen + 2) + " از " + expected.size()), navText.getText().toString());
        // Both back clicks count, though the looper runs only after the second, and they move from
        // chosen + 1 to chosen - 1.
        activity.findViewById(R.id.searchNav_pre).performClick();
        activity.findViewById(R.id.searchNav_pre).performClick();
        idle(500);
        assertShown(activity, expected.get(chosen - 1));
        assertEquals(TextUtils.toPersianNumeric(chosen + " از " + expected.size()), navText.getText().toString());
    }

    /**
     * Checks both the open chapter and that the page view shows exactly that page's text.
     */
    private static void assertShown(EpubTextViewActivity activity, int[] page) {
        assertEquals(page[0], activity.epubInfo.chapterIndex);
        assertEquals(activity.epubInfo.getChapter(page[0]).getPages().get(page[1]).toString(), pageText(activity));
    }

    @Test
    public void shortWordStartsNoSearchAndAnAbsentWordSaysSo() throws Exception {
        EpubTextViewActivity activity = open().get();
        // A two-letter query is refused with a toast, and no chapter gets a search task.
        search(activity, "کت");
        assertEquals("لطفا عبارت بیشتری برای جستجو وارد کنید", ShadowToast.getTextOfLatestToast());
        for (Chapter chapter : activity.epubInfo.chapters)
            assertNull(chapter.getSearchThread());

        search(activity, "زرافه");
        // An absent word still runs the search to its end; the navigation bar then shows the
        // no-result text, hides next, and no result dialog is ever made.
        waitForSearch(activity, false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchNavigationView).getVisibility());
        assertEquals("نتیجه\u200cای یافت نشد!", ((TextView) activity.findViewById(R.id.searchNav_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.searchNav_next).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void chapterNotYetPaginatedIsSearchedWhenItsPaginationEnds() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpubTextViewActivity.class)
                .putExtra("ir.ac.zaldato.epubreader.BOOKNAME", "42")
                .putExtra("ir.ac.zaldato.epubreader.USERID", 7L);
        // not yet laid out: no chapter can be paginated
        ActivityController<EpubTextViewActivity> controller =
                Robolectric.buildActivity(EpubTextViewActivity.class, intent).create().start().resume();
        // Without visible() the views have no size, so the chapters are not paginated and each
        // chapter's search ends paused.
        EpubTextViewActivity activity = controller.get();
        search(activity, WORD);
        waitForSearch(activity, true);
        assertTrue(activity.searchPageResult.isEmpty());

        // Making the activity visible lets pagination run; each paused search then runs once its
        // chapter's pages exist, which the second waitForSearch waits for.
        controller.visible();
        waitForPages(activity);
        waitForSearch(activity, false);
        List<int[]> expected = pagesWithWord(activity);
        assertEquals(expected.size(), activity.searchPageResult.size());
        // Checks membership rather than order, so results may arrive in any chapter order.
        for (int[] page : expected) {
            boolean found = false;
            for (SearchPageResult result : activity.searchPageResult)
                found |= result.getSectionIndex() == page[0] && result.getPageNumber() == page[1];
            assertTrue(found);
        }
    }

    @Test
    public void highlightListShowsEveryHighlightWithItsPageAndOpensIt() throws Exception {
        EpubTextViewActivity activity = open().get();
        Chapter first = activity.epubInfo.getChapter(1), second = activity.epubInfo.getChapter(2);
        // Highlights characters 1 to 4 of the first page shown, page 0 of chapter 1.
        activity.addHighlight(new HighlightSpan(Color.YELLOW, false), 1, 4, pageText(activity).substring(1, 4));
        // Finds the first page of chapter 2 with at least 4 characters, so that substring(1, 4) is
        // valid on it.
        int page = 0;
        while (second.getPages().get(page).length() < 4)
            page++;
        // typePageNumber takes a 1-based book page: the chapter's offset plus the page index plus
        // 1.
        typePageNumber(activity, second.getPageOffset() + page + 1);
        activity.addHighlight(new HighlightSpan(Color.GREEN, false), 1, 4, pageText(activity).substring(1, 4));
        // Back to page 1, so that choosing the second highlight below has to change the page.
        typePageNumber(activity, 1);

        activity.findViewById(R.id.btnHighlights).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(2, ((RecyclerView) dialog.findViewById(R.id.highlightList)).getAdapter().getItemCount());
        View row = row(dialog, R.id.highlightList, 0);
        // The list shows a highlight's line breaks as spaces; row 0 is chapter 1's highlight and
        // row 1 chapter 2's.
        assertEquals(first.getPages().get(0).toString().substring(1, 4).replace("\n", " "), text(row, R.id.tvHighlight));
        assertEquals(pageLabel(first.getPageOffset() + 1), text(row, R.id.tvPageNumber));
        row = row(dialog, R.id.highlightList, 1);
        assertEquals(second.getPages().get(page).toString().substring(1, 4).replace("\n", " "), text(row, R.id.tvHighlight));
        assertEquals(pageLabel(second.getPageOffset() + page + 1), text(row, R.id.tvPageNumber));

        // Choosing a highlight closes the dialog and opens the chapter and page that hold it.
        row.performClick();
        idle(500);
        assertFalse(dialog.isShowing());
        assertEquals(2, activity.epubInfo.chapterIndex);
        assertEquals(second.getPages().get(page).toString(), pageText(activity));
    }
}
