/*
 * Supplies a fixed number of pager pages as fragments. Subclasses build each page, receiving the
 * context stored at construction along with the requested position.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public abstract class EpubPagerAdapter extends FragmentStatePagerAdapter {

    int pageCounts = 0;
    Context mContext;

    public EpubPagerAdapter(Context context, @NonNull FragmentManager fm, int pageCounts) {
        // With this behavior only the fragment currently shown is moved to the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mContext = context;
        this.pageCounts = pageCounts;
    }

    public abstract Fragment getItem(Context context, int position);

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager treat every page as gone after notifyDataSetChanged, so
        // all pages are rebuilt through getItem.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return getItem(mContext, position);
    }

    @Override
    public int getCount() {
        return pageCounts;
    }

}
