package ir.ac.zaldato.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;

import ir.ac.zaldato.epubreader.fragment.EpubPageView;
import ir.ac.zaldato.epubreader.widget.CustomViewPager;

@RunWith(RobolectricTestRunner.class)
public class EpubReaderActivityTest {

    /** The WebView reader opens its book (user 0, "book_252") at the title page, the next section beside it. */
    @Test
    public void showsTheFirstSection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EpubTestBook.write(app, 0, 252);
        assertTrue(new File(app.getFilesDir(), "0/books/252").renameTo(new File(app.getFilesDir(), "0/books/book_252")));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        EpubReaderActivity activity = Robolectric.buildActivity(EpubReaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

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
        assertSame(page, web.getJavascriptInterface("Android"));
        assertEquals(1, ((EpubPageView) pager.getViewAt(2)).position);

        // the page's script reports its pages: the loading cover goes
        View loading = page.findViewById(R.id.epubPageLoading);
        assertEquals(View.VISIBLE, loading.getVisibility());
        page.onLoadCompleted(3, 0, -1, 320);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.GONE, loading.getVisibility());
    }
}
