package ir.ac.zaldato.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URI;
import java.time.Duration;

import ir.ac.zaldato.epubreader.adapter.ScreenSlidePagerAdapter;
import ir.ac.zaldato.epubreader.fragment.EpubPageFragment;
import ir.ac.zaldato.epubreader.fragment.EpubPageView;
import ir.ac.zaldato.epubreader.search.SearchPageResult;
import ir.ac.zaldato.epubreader.widget.CustomViewPager;
import ir.misalia.tools.utils.TextUtils;

@RunWith(RobolectricTestRunner.class)
public class EpubReaderActivityTest {

    /** Opens the WebView reader on its book (user 0, "book_252"), with the permission it asks for. */
    static EpubReaderActivity open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EpubTestBook.write(app, 0, 252);
        assertTrue(new File(app.getFilesDir(), "0/books/252").renameTo(new File(app.getFilesDir(), "0/books/book_252")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        EpubReaderActivity activity = Robolectric.buildActivity(EpubReaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * The WebView reader opens its book at the title page, with the reader's style, and the next
     * section beside it, whose picture is where the page's base URL points.
     */
    @Test
    public void showsTheFirstSection() throws Exception {
        EpubReaderActivity activity = open();

        assertEquals(EpubTestBook.TITLE, ((TextView) activity.findViewById(R.id.epub_headerTitle)).getText().toString());
        CustomViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());

        EpubPageView page = (EpubPageView) pager.getCurrentView();
        assertEquals(0, page.position);
        ShadowWebView web = shadowOf(page.webView);
        ShadowWebView.LoadDataWithBaseURL loaded = web.getLastLoadDataWithBaseURL();
        assertTrue(loaded.baseUrl, loaded.baseUrl.endsWith("/0/books/book_252/files/OEBPS/text/title.html"));
        assertTrue(loaded.data.contains("<h1>" + EpubTestBook.TITLE + "</h1>"));
        assertTrue(loaded.data.contains("function selectWordAt(") && loaded.data.contains("function highlightKeywords("));
        assertTrue(loaded.data.contains("<body> <div id='_custom_style_'><style>"));
        assertSame(page, web.getJavascriptInterface("Android"));
        EpubPageView next = (EpubPageView) pager.getViewAt(2);
        assertEquals(1, next.position);
        loaded = shadowOf(next.webView).getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("<img src=\"../images/pic.png\""));
        assertTrue(new File(URI.create(loaded.baseUrl).resolve("../images/pic.png")).isFile());

        // the page's script reports its pages: the loading cover goes
        View loading = page.findViewById(R.id.epubPageLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        page.onLoadCompleted(3, 0, -1, 320);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * A search writes the book's search file and finds a word where it stands: "كتابي" only in
     * chapter 3 (section 3, whose page marker is 4); its row names page 4, and choosing it shows that section.
     */
    @Test
    public void searchFindsTheWordInItsSection() throws Exception {
        EpubReaderActivity activity = open();
        File searchFile = new File(activity.epubInfo.getSearchFilePath());
        assertFalse(searchFile.exists());
        ((SearchView) activity.findViewById(R.id.epub_searchView)).setQuery("كتابي", true);
        for (int i = 0; i < 500 && activity.findViewById(R.id.searchNavigationView).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchNavigationView).getVisibility());
        assertTrue(searchFile.isFile());
        assertEquals(1, activity.searchPageResult.size());
        SearchPageResult hit = activity.searchPageResult.get(0);
        assertEquals(3, hit.getSectionIndex());
        assertEquals(4, hit.getPageNumber());
        assertEquals(1, hit.getCount());

        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.searchResultList);
        list.measure(0, 0);
        list.layout(0, 0, 320, 470);
        assertEquals("صفحه ٤", ((TextView) list.getChildAt(0).findViewById(R.id.result_pageNumber)).getText().toString());
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((EpubPageView) ((CustomViewPager) activity.findViewById(R.id.pager)).getCurrentView()).position);
    }

    /** A touch (the action given) at x on the page scroller, with the looper run on. */
    static void touchScroller(View page, int action, float x) {
        page.findViewById(R.id.epubPageScroller).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 3, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The page scroller runs right to left: a touch at its left edge shows the section's last page
     * and a drag past its right end the first; the reader stays in the section.
     */
    @Test
    public void scrollerSeeksWithinTheSection() throws Exception {
        EpubReaderActivity activity = open();
        CustomViewPager pager = activity.findViewById(R.id.pager);
        EpubPageView page = (EpubPageView) pager.getCurrentView();
        page.onLoadCompleted(3, 0, -1, 320);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        touchScroller(page, MotionEvent.ACTION_DOWN, 0);
        assertEquals(2, page.pageNum);
        assertEquals(3, pager.getCurrentItem());
        touchScroller(page, MotionEvent.ACTION_MOVE, page.findViewById(R.id.epubPageScroller).getWidth() + 20);
        assertEquals(0, page.pageNum);
        assertEquals(3, pager.getCurrentItem());
    }

    /**
     * The fragment form of a section's page (ScreenSlidePagerAdapter's) shows the page its script
     * reports from the script's own thread, and its scroller's left edge is the section's last page.
     */
    @Test
    public void pageFragmentShowsThePageItsScriptReports() throws Exception {
        EpubReaderActivity activity = open();
        ScreenSlidePagerAdapter adapter = new ScreenSlidePagerAdapter(activity, activity.epubInfo.getSectionCount(), activity.config);
        EpubPageFragment fragment = (EpubPageFragment) adapter.createFragment(3);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.onLoadCompleted(3, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView number = fragment.getView().findViewById(R.id.epub_pageNumber);
        assertEquals(TextUtils.toPersianNumeric("1 / 3 -> 0"), number.getText().toString());

        Throwable[] thrown = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                fragment.onPageChanged(1);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        bridge.start();
        bridge.join();
        assertNull(thrown[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextUtils.toPersianNumeric("2 / 3 -> 0"), number.getText().toString());

        touchScroller(fragment.getView(), MotionEvent.ACTION_DOWN, 0);
        assertEquals(2, fragment.pageNum);
        assertEquals(TextUtils.toPersianNumeric("3 / 3 -> 0"), number.getText().toString());
        assertEquals(3, ((CustomViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
