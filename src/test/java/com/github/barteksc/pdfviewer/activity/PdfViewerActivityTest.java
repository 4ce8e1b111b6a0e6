package com.github.barteksc.pdfviewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.R;
import com.github.barteksc.pdfviewer.imota.PreferencesDialog;
import com.github.barteksc.pdfviewer.search.SearchHandler;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.utils.PreferencesUtils;
import ir.misalia.tools.utils.TextUtils;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerActivityTest {

    private static final String NONE_FOUND = "موردی یافت نشد";

    @Before
    public void writeBook() throws Exception {
        writeBook("alpha beta", "gamma Beta delta beta", "epsilon");
    }

    /** A book of these pages' texts, encrypted as the store delivers it, for user 7 and product 42. */
    private static void writeBook(String... texts) throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PDFBoxResourceLoader.init(app);
        PDDocument doc = new PDDocument();
        for (String text : texts) {
            PDPage page = new PDPage(PDRectangle.A6);
            doc.addPage(page);
            PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.beginText();
            cs.setFont(PDType1Font.HELVETICA, 14);
            cs.newLineAtOffset(20, 300);
            cs.showText(text);
            cs.endText();
            cs.close();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        doc.close();
        File book = new File(app.getFilesDir(), "7/books/42/book.pdf");
        book.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(book)) {
            fos.write(CryptoUtils.encrypt(null, null, out.toByteArray()));
        }
    }

    private static Activity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity.class)
                .putExtra(PdfViewerActivity.EXTRA_BOOKNAME, "42")
                .putExtra(PdfViewerActivity.EXTRA_USERID, 7L);
        return Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        idle(400);
    }

    /**
     * A drag of dx pixels across the middle of the view in the given time, let go where it stopped;
     * then the page settles.
     */
    private static void swipe(View view, float dx, long millis) {
        long t = SystemClock.uptimeMillis();
        float x = dx < 0 ? view.getWidth() - 10 : 10, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, x + dx, y, 0));
        idle(500);
        // drawing the parent has the view take its scroll's last step
        View parent = (View) view.getParent();
        parent.draw(new Canvas(Bitmap.createBitmap(parent.getWidth(), parent.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Submits a query and runs the main looper until the reader shows the search's end: the hits'
     * navigator or "none found". (The search thread turns to ShowResult before it posts its end.)
     */
    private static void search(Activity activity, String query) throws InterruptedException {
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery(query, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchProgressView).getVisibility());
        for (int i = 0; i < 3000 && activity.findViewById(R.id.searchNavigationView).getVisibility() != View.VISIBLE
                && !text(activity, R.id.searchProgressTv).equals(NONE_FOUND); i++) {
            Thread.sleep(10);
            idle(0);
        }
    }

    /** The reader's search threads still running. */
    private static List<Thread> searchThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().endsWith("$SearchThread"))
                threads.add(t);
        return threads;
    }

    /** Waits until a search thread stands at the book's lock, on its way into a page. */
    private static void awaitSearchAtPage() throws InterruptedException {
        while (searchThreads().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED))
            Thread.sleep(5);
    }

    /** Waits for the search threads to end, then runs what they posted. */
    private static void awaitSearchThreads() throws InterruptedException {
        for (Thread t : searchThreads())
            t.join(10000);
        idle(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void bookOpensAndPagesTurn() {
        Activity activity = open();
        PDFView pdf = activity.findViewById(R.id.pdfview);
        assertEquals(View.GONE, activity.findViewById(R.id.pdfViewLoading).getVisibility());
        pdf.draw(new Canvas(Bitmap.createBitmap(pdf.getWidth(), pdf.getHeight(), Bitmap.Config.ARGB_8888)));
        assertFalse(pdf.cacheManager.getThumbnails().isEmpty());
        pdf.jumpTo(2);
        assertEquals(2, pdf.getCurrentPage());
        // pages run down by default, as the preferences sheet shows
        assertTrue(pdf.isSwipeVertical());
    }

    /** With pages across, one swipe turns one page, however far it drags, with a fling or without. */
    @Test
    public void swipeAcrossTurnsOnePage() {
        PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), PreferencesDialog.PREF_ORIENTATION, false);
        Activity activity = open();
        PDFView pdf = activity.findViewById(R.id.pdfview);
        assertFalse(pdf.isSwipeVertical());
        swipe(pdf, -500, 20); // a quick swipe to the left flings to the next page
        assertEquals(1, pdf.getCurrentPage());
        pdf.jumpTo(2);
        swipe(pdf, 500, 2000); // a slow drag back over one and a half pages
        assertEquals(1, pdf.getCurrentPage());
    }

    @Test
    public void tapTogglesTopBar() {
        Activity activity = open();
        View pdf = activity.findViewById(R.id.pdfview);
        View topBar = activity.findViewById(R.id.pdfview_topbar);
        tap(pdf);
        assertEquals(View.GONE, topBar.getVisibility());
        tap(pdf);
        assertEquals(View.VISIBLE, topBar.getVisibility());
    }

    @Test
    public void searchCountsAndWalksHits() throws Exception {
        Activity activity = open();
        PDFView pdf = activity.findViewById(R.id.pdfview);
        search(activity, "BETA");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchNavigationView).getVisibility());
        assertEquals(TextUtils.toPersianNumeric("1 از 3"), text(activity, R.id.searchNav_text));
        assertEquals(0, pdf.getCurrentPage());
        assertFalse(activity.findViewById(R.id.searchNav_pre).isEnabled());

        activity.findViewById(R.id.searchNav_next).performClick();
        assertEquals(TextUtils.toPersianNumeric("2 از 3"), text(activity, R.id.searchNav_text));
        assertEquals(1, pdf.getCurrentPage());
        activity.findViewById(R.id.searchNav_next).performClick();
        assertEquals(TextUtils.toPersianNumeric("3 از 3"), text(activity, R.id.searchNav_text));
        assertFalse(activity.findViewById(R.id.searchNav_next).isEnabled());
        activity.findViewById(R.id.searchNav_pre).performClick();
        activity.findViewById(R.id.searchNav_pre).performClick();
        assertEquals(TextUtils.toPersianNumeric("1 از 3"), text(activity, R.id.searchNav_text));
        assertEquals(0, pdf.getCurrentPage());

        search(activity, "omega");
        assertEquals(NONE_FOUND, text(activity, R.id.searchProgressTv));
        assertEquals(View.GONE, activity.findViewById(R.id.searchNavigationView).getVisibility());
    }

    /**
     * A search resubmitted or cleared while its thread is still reading the book's one (and last)
     * page leaves nothing of itself: the new search counts its own hits only, and a cleared one
     * stays cleared.
     */
    @Test
    public void cancelledSearchLeavesNoTrace() throws Exception {
        writeBook("alpha beta");
        Activity activity = open();
        PDFView pdf = activity.findViewById(R.id.pdfview);
        SearchView searchView = activity.findViewById(R.id.searchView);
        Field field = PDFView.class.getDeclaredField("pdfFile");
        field.setAccessible(true);
        // PdfFile reads a page's text under its own lock: held here, it keeps a search on the page
        Object book = field.get(pdf);
        synchronized (book) {
            searchView.setQuery("BETA", true);
            awaitSearchAtPage();
            searchView.setQuery("beta", true);
        }
        awaitSearchThreads();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchNavigationView).getVisibility());
        assertEquals(TextUtils.toPersianNumeric("1 از 1"), text(activity, R.id.searchNav_text));

        synchronized (book) {
            searchView.setQuery("alpha", true);
            awaitSearchAtPage();
            searchView.setQuery("", false);
        }
        awaitSearchThreads();
        assertEquals(SearchHandler.SearchState.Idle, pdf.getSearchState());
        assertEquals(View.GONE, activity.findViewById(R.id.searchNavigationView).getVisibility());
    }

    @Test
    public void preferencesApplyAtOnceAndAreKept() {
        Activity activity = open();
        PDFView pdf = activity.findViewById(R.id.pdfview);
        activity.findViewById(R.id.pdfview_pref_btn).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pref_layoutVertial_checkbox).getVisibility());

        ((SwitchCompat) dialog.findViewById(R.id.pref_switchNightMode)).setChecked(true);
        assertTrue(pdf.isNightMode());
        assertEquals(Color.DKGRAY, ((ColorDrawable) pdf.getBackground()).getColor());
        dialog.findViewById(R.id.pref_layoutHorizontal_row).performClick();
        assertFalse(pdf.isSwipeVertical());

        Activity again = open();
        PDFView pdfAgain = again.findViewById(R.id.pdfview);
        assertTrue(pdfAgain.isNightMode());
        assertFalse(pdfAgain.isSwipeVertical());
        again.findViewById(R.id.pdfview_pref_btn).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pref_layoutHorizontal_checkbox).getVisibility());
        assertTrue(((SwitchCompat) dialog.findViewById(R.id.pref_switchNightMode)).isChecked());
    }
}
