/*
 * Robolectric tests of the reader activity: opening a stored book, refusing a truncated book,
 * leaving out a contents entry whose file is absent, turning pages by swipe and by typed number,
 * changing settings and repaginating, saving and restoring place and settings, highlighting,
 * zooming a picture, leaving on a second back press, and checking that pagination covers and fits
 * the text. Its package-private static helpers (open, waitForPages, idle, pageText,
 * typePageNumber) are shared with the search tests. open() runs the activity's lifecycle and polls
 * the main looper until every chapter's pagination task has finished. Touches are built as
 * MotionEvents and sent to the page view, and each action is followed by idling the looper so
 * posted work runs before assertions.
 */
package ir.ac.zaldato.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import ir.ac.zaldato.epubreader.htmlspanner.HtmlSpanner;
import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.ac.zaldato.epubreader.tools.Chapter;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.utils.TextUtils;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.epub.EpubWriter;

@RunWith(RobolectricTestRunner.class)
public class EpubTextViewActivityTest {

    @Before
    public void writeBook() throws Exception {
        // Runs before each test, so every test starts from the book that EpubTestBook.write puts
        // in place; the files under 7/books/42 read and changed below come from it.
        EpubTestBook.write(RuntimeEnvironment.getApplication(), 7, 42);
    }

    /** Starts the reader as the store does and waits until every chapter is paginated. */
    static ActivityController<EpubTextViewActivity> open() {
        // The book name and user id extras select the book under the app's files directory at
        // 7/books/42.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpubTextViewActivity.class)
                .putExtra("ir.ac.zaldato.epubreader.BOOKNAME", "42")
                .putExtra("ir.ac.zaldato.epubreader.USERID", 7L);
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // views get laid out and pagination can measure them.
        ActivityController<EpubTextViewActivity> controller =
                Robolectric.buildActivity(EpubTextViewActivity.class, intent).setup();
        waitForPages(controller.get());
        // After pagination, a further 500 ms lets the work posted when pagination ends settle.
        idle(500);
        return controller;
    }

    static void waitForPages(EpubTextViewActivity activity) {
        // Up to 3000 rounds of 50 ms looper time. The real 10 ms sleep lets the pagination tasks'
        // background threads run, since idleFor only runs main-looper work. The page count check
        // comes first, so the chapters' tasks are looked at only once some pages exist.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (activity.epubInfo.getPageCount() > 0
                    && activity.findViewById(R.id.epubPageLoading).getVisibility() != View.VISIBLE
                    // and each chapter's end of pagination has reached the activity
                    && Arrays.stream(activity.epubInfo.chapters)
                    .allMatch(c -> c.getPaginationThread().getStatus() == AsyncTask.Status.FINISHED))
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
        throw new AssertionError("the book was not paginated");
    }

    static String pageText(EpubTextViewActivity activity) {
        return ((TextView) activity.findViewById(R.id.epubTextview)).getText().toString();
    }

    static String pageNumber(EpubTextViewActivity activity) {
        // The text of the page-number label, written as "n of total" through toPersianNumeric.
        return ((TextView) activity.findViewById(R.id.epub_pageNumber)).getText().toString();
    }

    @Test
    public void opensAtFirstChapterAndShowsPageNumber() throws Exception {
        EpubTextViewActivity activity = open().get();
        Chapter first = activity.epubInfo.getChapter(1);
        // Chapter 1 needs more than one page, so the test book's chapters span several pages.
        assertTrue(first.getPageCount() > 1);
        assertEquals(first.getPages().get(0).toString(), pageText(activity));
        assertTrue(pageText(activity).contains("فصل 1"));
        // the book stays in memory: nothing of it is unpacked
        assertFalse(new File(activity.epubInfo.getEpubFilesPath()).exists());
        int total = activity.epubInfo.getPageCount();
        // The book opens at chapter 1, not at chapter 0, so the shown number counts chapter 0's
        // pages first. If chapter 0 has 2 pages, the label reads 3 of the total.
        int number = activity.epubInfo.getChapter(0).getPageCount() + 1;
        assertEquals(TextUtils.toPersianNumeric(number + " از " + total), pageNumber(activity));
    }

    /** A book whose download stopped halfway: the reader says it cannot read it and closes. */
    @Test
    public void unreadableBookSaysSoAndCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "7/books/42/book.epub");
        byte[] stored = Files.readAllBytes(file.toPath());
        // / binds tighter than |, so the length is half the file rounded up to an odd number: 1000
        // bytes give 500 | 1 = 501.
        Files.write(file.toPath(), Arrays.copyOf(stored, stored.length / 2 | 1));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpubTextViewActivity.class)
                .putExtra("ir.ac.zaldato.epubreader.BOOKNAME", "42")
                .putExtra("ir.ac.zaldato.epubreader.USERID", 7L);
        // Only create() runs: the activity shows the toast and finishes while being created.
        EpubTextViewActivity activity = Robolectric.buildActivity(EpubTextViewActivity.class, intent).create().get();
        assertEquals("فایل کتاب قابل خواندن نیست", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** A book whose table of contents names a file the book lacks opens, that entry left out. */
    @Test
    public void contentsEntryOfAMissingFileIsLeftOut() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "7/books/42/book.epub");
        // The stored file is encrypted, so it is decrypted with CryptoUtils before epublib reads
        // it, and encrypted the same way after writing.
        Book book = new EpubReader().readEpub(new ByteArrayInputStream(
                CryptoUtils.decrypt(null, null, Files.readAllBytes(file.toPath()))));
        // The new resource is referenced only from the contents and never added to the book's
        // resources, so the written book lists a file it lacks.
        book.getTableOfContents().addTOCReference(new TOCReference("پیوست", new Resource(new byte[0], "text/appendix.xhtml")));
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        new EpubWriter().write(book, epub);
        Files.write(file.toPath(), CryptoUtils.encrypt(null, null, epub.toByteArray()));

        EpubTextViewActivity activity = open().get();
        assertTrue(pageText(activity).contains("فصل 1"));
        // Three entries remain: the added one is dropped and the book still opens at chapter 1.
        assertEquals(3, activity.epubInfo.getTableOfContent().size());
    }

    /**
     * Runs main-looper tasks that fall due within the given span of simulated time, advancing the
     * looper's clock.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A touch on the page from (x, y) to (x + dx, y), held for the given time. */
    static void touch(EpubTextViewActivity activity, float x, float y, float dx, long holdMillis) {
        View tv = activity.findViewById(R.id.epubTextview);
        long t = SystemClock.uptimeMillis();
        // All three events share the down time t. The move comes 20 ms later, and the up comes
        // after holdMillis of looper time, so a hold of 800 ms lets a long-press timeout fire
        // while 50 ms stays a tap.
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx != 0)
            tv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        idle(holdMillis);
        tv.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Lets the work that follows lifting the finger, such as a page change or a popup, run
        // before the caller asserts.
        idle(500);
    }

    /** A point of the page view that the view itself takes for an offset from..to of the page. */
    static float[] pointOf(EpubTextViewActivity activity, int from, int to) {
        TextView tv = activity.findViewById(R.id.epubTextview);
        Layout layout = tv.getLayout();
        int line = layout.getLineForOffset(from);
        // y is the middle of the line that holds from, moved into view coordinates by the top
        // padding.
        float y = tv.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // Scans x one pixel at a time and keeps the first point that the view's own
        // getOffsetForPosition maps into from..to, so the point works whatever direction the text
        // runs.
        for (float x = 0; x < tv.getWidth(); x++) {
            int offset = tv.getOffsetForPosition(x, y);
            if (offset >= from && offset <= to)
                return new float[]{x, y};
        }
        throw new AssertionError("no point for offsets " + from + ".." + to);
    }

    static void typePageNumber(EpubTextViewActivity activity, int number) {
        // Tapping the page-number label opens the page-number input, and onEditorAction with
        // IME_ACTION_GO submits it as the keyboard's Go key would.
        activity.findViewById(R.id.epub_pageNumber).performClick();
        EditText et = activity.findViewById(R.id.etPageNumber);
        et.setText("" + number);
        et.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle(500);
    }

    @Test
    public void swipingTurnsPagesAcrossChapterEnds() throws Exception {
        EpubTextViewActivity activity = open().get();
        int first = activity.getRealPageNumber();
        int pages = activity.epubInfo.getChapter(1).getPageCount();
        // From chapter 1's first page, pages forward swipes go through its remaining pages - 1
        // pages plus one more, onto chapter 2's first page.
        for (int i = 1; i <= pages; i++) {
            touch(activity, 100, 200, 150, 50); // the book is right to left: a swipe to the right turns forward
            assertEquals(first + i, activity.getRealPageNumber());
        }
        assertEquals(2, activity.epubInfo.chapterIndex);
        assertEquals(activity.epubInfo.getChapter(2).getPages().get(0).toString(), pageText(activity));
        // A leftward swipe turns back across the chapter edge, to chapter 1's last page.
        touch(activity, 250, 200, -150, 50);
        assertEquals(1, activity.epubInfo.chapterIndex);
        assertEquals(activity.epubInfo.getChapter(1).getPages().get(pages - 1).toString(), pageText(activity));
    }

    @Test
    public void typingPageNumberJumpsThereAndRefusesOutOfRange() throws Exception {
        EpubTextViewActivity activity = open().get();
        int total = activity.epubInfo.getPageCount();
        // before counts the pages of chapters 0 and 1, so before + 1 is chapter 2's first page and
        // before + 2 its second. With 2 and 10 pages, typing 14 opens chapter 2's page index 1.
        int before = activity.epubInfo.getChapter(0).getPageCount() + activity.epubInfo.getChapter(1).getPageCount();
        typePageNumber(activity, before + 2);
        assertEquals(2, activity.epubInfo.chapterIndex);
        assertEquals(activity.epubInfo.getChapter(2).getPages().get(1).toString(), pageText(activity));
        assertEquals(TextUtils.toPersianNumeric((before + 2) + " از " + total), pageNumber(activity));

        // A number past the last page is refused with a toast and the place stays.
        typePageNumber(activity, total + 1);
        assertEquals("شماره صفحه نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 2, activity.getRealPageNumber());
    }

    @Test
    public void settingsChangeTextAndRepaginateKeepingThePlace() throws Exception {
        EpubTextViewActivity activity = open().get();
        Chapter chapter = activity.epubInfo.getChapter(1);
        int pagesBefore = chapter.getPageCount();
        // the last page of the chapter
        typePageNumber(activity, activity.epubInfo.getChapter(0).getPageCount() + pagesBefore);
        // The chapter offset of the first character on that page, used later to check that the
        // place was kept.
        int firstCharacter = chapter.getPageLengthOffsets().get(pagesBefore - 1);

        activity.findViewById(R.id.epubview_pref_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.epubPref_fontSizeInc).performClick();
        ((RadioGroup) dialog.findViewById(R.id.epubPref_lineSpace)).check(R.id.epubPref_lineSpaceHigh);
        ((RadioGroup) dialog.findViewById(R.id.epubPref_font)).check(R.id.epubPref_fontParastoo);
        ((CompoundButton) dialog.findViewById(R.id.epubPref_nightMode)).setChecked(true);
        dialog.dismiss();
        waitForPages(activity);

        TextView tv = activity.findViewById(R.id.epubTextview);
        // getTextSize is in pixels, so the expected 20 sp is multiplied by scaledDensity.
        assertEquals(20f * tv.getResources().getDisplayMetrics().scaledDensity, tv.getTextSize(), 0.01f);
        assertEquals(EpubConfig.LINE_SPACE_HIGH, tv.getLineSpacingMultiplier(), 0.001f);
        assertSame(FontCache.get(activity, FontCache.PARASTOO), tv.getTypeface());
        assertEquals(activity.getResources().getColor(R.color.night_text), tv.getCurrentTextColor());
        // The larger font and line spacing make more pages for the same chapter.
        assertTrue(chapter.getPageCount() > pagesBefore);
        List<Integer> offsets = chapter.getPageLengthOffsets();
        assertEquals(1, activity.epubInfo.chapterIndex);
        // The place is kept when the current page's range holds firstCharacter: offsets[current]
        // <= firstCharacter and either it is the last page or the next page starts after it. With
        // offsets [0, 300, 600] and firstCharacter 450, page 1 is expected.
        assertTrue(offsets.get(activity.currentPage) <= firstCharacter);
        assertTrue(activity.currentPage == offsets.size() - 1 || offsets.get(activity.currentPage + 1) > firstCharacter);
        assertEquals(chapter.getPages().get(activity.currentPage).toString(), pageText(activity));
    }

    @Test
    public void reopeningReturnsToTheSamePageWithTheSameSettings() throws Exception {
        ActivityController<EpubTextViewActivity> controller = open();
        EpubTextViewActivity activity = controller.get();
        activity.findViewById(R.id.epubview_pref_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.epubPref_fontSizeDec).performClick();
        dialog.dismiss();
        waitForPages(activity);
        typePageNumber(activity, 5);
        String text = pageText(activity);
        // Destroying the activity makes it write its settings and place, which the checks below
        // and the reopening read back.
        controller.pause().stop().destroy();

        byte[] saved = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "7/books/42/setting.json").toPath());
        // setting.json is stored encrypted: the decrypted text holds the fontSize key while the
        // raw bytes do not.
        assertTrue(new String(CryptoUtils.decrypt(null, null, saved), "utf-8").contains("\"fontSize\""));
        assertFalse(new String(saved, "utf-8").contains("fontSize"));

        EpubTextViewActivity reopened = open().get();
        // One decrease from the default gives 16; the reopened activity also returns to book page
        // 5 with the same text.
        assertEquals(16f, reopened.config.fontSize, 0f);
        assertEquals(5, reopened.getRealPageNumber());
        assertEquals(text, pageText(reopened));
    }

    @Test
    public void selectedTextIsHighlightedKeptAndRemoved() throws Exception {
        ActivityController<EpubTextViewActivity> controller = open();
        EpubTextViewActivity activity = controller.get();
        Chapter chapter = activity.epubInfo.getChapter(1);
        // Looks from page index 1 for a page that does not start with whitespace, so the first
        // word starts at offset 0 and split yields a non-empty word.
        int page = 1;
        while (Character.isWhitespace(chapter.getPages().get(page).charAt(0)))
            page++;
        typePageNumber(activity, activity.epubInfo.getChapter(0).getPageCount() + page + 1);
        String word = chapter.getPages().get(page).toString().split("\\s")[0];
        // from offset 0: Robolectric's legacy graphics maps points on right-to-left text only to the ends of its runs
        float[] p = pointOf(activity, 0, word.length() - 1);
        // An 800 ms hold is a long press; it selects the word and opens the popup whose yellow
        // button adds the highlight.
        touch(activity, p[0], p[1], 0, 800); // long press on the page's first word
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.yellowHighlight).performClick();

        List<Highlight> highlights = activity.epubInfo.getHighlights();
        assertEquals(1, highlights.size());
        assertEquals(word, highlights.get(0).getText().toString());
        // getPageIndex is the page within the chapter, not the book page number.
        assertEquals(page, highlights.get(0).getPageIndex());
        controller.pause().stop().destroy();

        // The reopened reader returns to the same page and restores the highlight as a span over
        // exactly the word.
        activity = open().get();
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.epubTextview)).getText();
        HighlightSpan[] spans = text.getSpans(0, text.length(), HighlightSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, text.getSpanStart(spans[0]));
        assertEquals(word.length(), text.getSpanEnd(spans[0]));
        assertEquals(activity.getResources().getColor(R.color.highlight_yellow), spans[0].getColor());

        // A short tap on the highlighted word opens the popup with the remove button.
        touch(activity, p[0], p[1], 0, 50);
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.epubRemoveHighlightBtn).performClick();
        assertEquals(0, activity.epubInfo.getHighlights().size());
        // text is the Spanned taken before the removal, so this requires the span to be removed
        // from the text already shown, not only from text set later.
        assertEquals(0, text.getSpans(0, text.length(), HighlightSpan.class).length);
    }

    @Test
    public void tappingPictureZoomsItAndBackZoomsOut() throws Exception {
        EpubTextViewActivity activity = open().get();
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.epubTextview)).getText();
        // Takes the first picture span of the first page shown; the test needs that page to hold a
        // picture.
        ImageSpan picture = text.getSpans(0, text.length(), ImageSpan.class)[0];
        float[] p = pointOf(activity, text.getSpanStart(picture), text.getSpanEnd(picture));
        touch(activity, p[0], p[1], 0, 50);
        ImageView large = activity.findViewById(R.id.book_image_large);
        assertEquals(View.VISIBLE, large.getVisibility());
        // The zoom view shows the very drawable of the span, not a copy.
        assertSame(picture.getDrawable(), large.getDrawable());

        // While a picture is zoomed, back only hides it; idle(1000) lets the hiding run, and the
        // activity keeps running.
        activity.onBackPressed();
        idle(1000);
        assertEquals(View.GONE, large.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backTwiceLeavesTheReader() throws Exception {
        EpubTextViewActivity activity = open().get();
        idle(3000);
        // The first back only shows a toast; the second, with no looper time between, finishes the
        // activity.
        activity.onBackPressed();
        assertEquals("برای خروج دوباره کلید بازگشت را بزنید", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Every character of a chapter is on exactly one page, pages start in order, no page holds
     * only line breaks (the chapters' text ends in them), and each page's last character lies
     * inside the page as its TextView lays the page out, a picture's line too (chapter 2's picture
     * is taller than the page), at each line spacing with a large font and at the default settings
     * (the title page's text is Latin with a Burmese word, drawn with a taller fallback font; the
     * chapters' Persian). Native graphics measure text with the real fonts, on a screen that shows
     * a phone's number of lines.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h800dp")
    public void paginationCoversEachCharacterOnceAndFitsThePage() throws Exception {
        EpubTextViewActivity activity = open().get();
        assertPagesFit(activity);
        int[] lineSpaces = {R.id.epubPref_lineSpaceHigh, R.id.epubPref_lineSpaceLow, R.id.epubPref_lineSpaceMedium};
        // Round 0 also raises the font six steps, and the larger size stays for the later rounds.
        // The line spacing goes high, then low, then medium, and each change repaginates before
        // the check.
        for (int s = 0; s < lineSpaces.length; s++) {
            activity.findViewById(R.id.epubview_pref_btn).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (s == 0)
                for (int i = 0; i < 6; i++)
                    dialog.findViewById(R.id.epubPref_fontSizeInc).performClick();
            ((RadioGroup) dialog.findViewById(R.id.epubPref_lineSpace)).check(lineSpaces[s]);
            dialog.dismiss();
            waitForPages(activity);
            assertPagesFit(activity);
        }
    }

    /**
     * Sets each page into the page view to measure it, so afterwards the view shows the last
     * chapter's last page rather than the reader's current page.
     */
    static void assertPagesFit(EpubTextViewActivity activity) {
        TextView tv = activity.findViewById(R.id.epubTextview);
        // The height available to text inside the view's compound padding, the room one page has
        // to fit in.
        int height = tv.getHeight() - tv.getCompoundPaddingTop() - tv.getCompoundPaddingBottom();
        for (Chapter chapter : activity.epubInfo.chapters) {
            List<CharSequence> pages = chapter.getPages();
            List<Integer> offsets = chapter.getPageLengthOffsets();
            assertEquals(pages.size(), offsets.size());
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) {
                // Each page must start at the total length of the pages before it, so pages are
                // contiguous, in order and without overlap.
                assertEquals(all.length(), (int) offsets.get(i));
                String page = pages.get(i).toString();
                assertFalse("page " + i + " of chapter " + chapter.getIndex() + " holds only line breaks",
                        page.replace("\n", "").isEmpty());
                all.append(page);
                // Setting the page as the view's text makes getLayout describe the page as the
                // reader lays it out.
                tv.setText(pages.get(i), TextView.BufferType.SPANNABLE);
                Layout layout = tv.getLayout();
                // the line breaks that end the chapter may lie below its last page
                int lastLine = layout.getLineForOffset((i == pages.size() - 1 ? page.replaceAll("\n+$", "") : page).length() - 1);
                assertTrue("page " + i + " of chapter " + chapter.getIndex() + " is " + layout.getLineBottom(lastLine)
                        + " high, the page " + height, layout.getLineBottom(lastLine) <= height);
            }
            // The joined pages must equal the chapter's HTML as rendered by HtmlSpanner, so every
            // character appears once.
            assertEquals(new HtmlSpanner().fromHtml(chapter.getHtml()).toString(), all.toString());
        }
    }
}
