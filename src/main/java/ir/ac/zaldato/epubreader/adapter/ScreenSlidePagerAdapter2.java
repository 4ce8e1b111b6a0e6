/*
 * Feeds a classic ViewPager with EpubPageView pages that are created directly as views. Each page
 * is tagged by position and given a reversed page index, the shared page listener and the current
 * keywords. A one-shot startFromLastPage flag is handed to the next page built and then cleared,
 * so it affects just that single page.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import ir.ac.zaldato.epubreader.fragment.EpubPageView;
import ir.ac.zaldato.epubreader.listener.EpubPageListener;
import ir.ac.zaldato.epubreader.model.EpubConfig;

import java.util.List;

public class ScreenSlidePagerAdapter2 extends PagerAdapter {

    List<String> keyword;
    int pageCounts = 0;
    /**
     * Set by callers before a page is instantiated, and reset to false right after the next page
     * is built.
     */
    public boolean startFromLastPage = false;
    Context context;
    EpubConfig config;
    private EpubPageListener pageListener;

    public ScreenSlidePagerAdapter2(Context context, int pageCount, EpubConfig config) {
        this.context = context;
        this.pageCounts = pageCount;
        this.config = config;
    }


    public void setPageListener(EpubPageListener pageListener) {
        this.pageListener = pageListener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        EpubPageView epubPageView = new EpubPageView(context);
        // The tag is "page_" plus the adapter position, for example "page_3".
        epubPageView.setTag("page_" + position);
        epubPageView.startFromLastPage = startFromLastPage;
        // Reversed: with 6 pages, position 0 shows page index 5.
        epubPageView.setPosition(pageCounts - position - 1);
        epubPageView.setPageListener(pageListener);
        // Keywords set later through setKeyword reach only pages instantiated afterwards.
        epubPageView.setKeywords(keyword, false);
        container.addView(epubPageView);
        // Clearing here keeps the flag from reaching any later page.
        startFromLastPage = false;
        return epubPageView;
    }

    public void setKeyword(List<String> keyword) {
        this.keyword = keyword;
    }

    public List<String> getKeyword() {
        return keyword;
    }

    @Override
    public int getCount() {
        return pageCounts;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page object is the view itself, so an identity comparison is enough.
        return (view == object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view) {
        // instantiateItem returns the view, so the object can be cast back to View and removed.
        container.removeView((View) view);
    }
}
