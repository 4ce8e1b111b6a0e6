/*
 * Adapts an IPagination to a FragmentStatePagerAdapter. getItem builds a new PageFragment that
 * holds the shared pagination and the requested position. The page count is read from the
 * pagination on every call.
 */
package ir.misalia.tools.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class MPagerAdapter extends FragmentStatePagerAdapter {

    private IPagination mPagination;
    private Context mContext;

    public MPagerAdapter(Context context, FragmentManager fm, IPagination pagination) {
        super(fm);
        mPagination = pagination;
        mContext = context;
    }

    public IPagination getPagination() {
        return mPagination;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is made on each call. FragmentStatePagerAdapter destroys and restores
        // fragments, saving their state, as pages leave and re-enter range.
        PageFragment pageFragment = new PageFragment();
        pageFragment.setPagination(mPagination);
        pageFragment.setPosition(position);
        return pageFragment;
    }


    @Override
    public int getCount() {
        // The count is read live, so when the pagination's count changes, notifyDataSetChanged
        // must be called before the pager sees it.
        return getPagination().getCount();
    }

}
