/*
 * The pager of the WebView reader. Its pages are the views ScreenSlidePagerAdapter2 makes, each
 * tagged "page_" + its pager position.
 */
package ir.ac.zaldato.epubreader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The page at the current item, or null while it is not made.
     */
    public View getCurrentView() {
        return getViewAt(getCurrentItem());
    }

    /**
     * The page at pager position, or null when it is not made (only the current item and its
     * offscreen neighbours are).
     */
    public View getViewAt(int position) {
        return findViewWithTag("page_" + position);
    }
}
