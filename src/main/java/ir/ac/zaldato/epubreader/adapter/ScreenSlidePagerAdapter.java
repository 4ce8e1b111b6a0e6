/*
 * Backs a ViewPager2 with one EpubPageFragment per page, passing each a reversed page index, the
 * current config and the keyword list as arguments. Created fragments are also kept in a map keyed
 * by adapter position. Later config or keyword changes are pushed straight into pages that already
 * exist, while pages created afterwards pick up the stored values from their arguments.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import ir.ac.zaldato.epubreader.fragment.EpubPageFragment;
import ir.ac.zaldato.epubreader.model.EpubConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScreenSlidePagerAdapter extends FragmentStateAdapter {

    /**
     * Null until setKeyword is called; createFragment passes it along as is.
     */
    List<String> keyword;
    int pageCounts = 0;
    /**
     * Holds every fragment this adapter has created, keyed by position; an entry is overwritten
     * when its position is created again.
     */
    HashMap<Integer,Fragment> fragments = new HashMap<>();
    FragmentActivity fragmentActivity;
    EpubConfig config;

    public ScreenSlidePagerAdapter(FragmentActivity fa, int pageCount, EpubConfig config) {
        super(fa);
        fragmentActivity = fa;
        this.pageCounts = pageCount;
        this.config = config;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment f = new EpubPageFragment();
        Bundle args = new Bundle();
        // Adapter position 0 maps to the last page: with 8 pages, position 0 becomes 7 and
        // position 7 becomes 0.
        args.putInt("position", pageCounts - position - 1);
        args.putParcelable("config",config);
        // The cast requires keyword to be null or an ArrayList.
        args.putStringArrayList("keywords", (ArrayList<String>) keyword);
        fragments.put(position, f);
        f.setArguments(args);
        return f;
    }

    public Fragment getItem(int position) {
        // Returns null for a position whose fragment has not been created yet.
        return fragments.get(position);
    }

    public void setConfig(EpubConfig config) {
        // Stored first so pages created later receive the new config in their arguments.
        this.config = config;
        for(Fragment f : fragments.values()) {
            if(f != null && f instanceof EpubPageFragment) {
                ((EpubPageFragment)f).changeConfig(config);
            }
        }
    }

    public void setKeyword(List<String> keyword) {
        this.keyword = keyword;
        for(Fragment f : fragments.values()) {
            if(f != null && f instanceof EpubPageFragment) {
                ((EpubPageFragment)f).setKeywords(keyword);
            }
        }
    }

    @Override
    public int getItemCount() {
        return pageCounts;
    }
}
