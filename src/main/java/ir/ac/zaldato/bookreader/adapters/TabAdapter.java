/*
 * Supplies a pager with fragments in the order they were added, each paired with a title.
 * addFragment appends to two parallel lists, so a position indexes both, and the page count is the
 * number of fragments.
 */
package ir.ac.zaldato.bookreader.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the product details: each fragment added with its tab title, in order.
 */
public class TabAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    /**
     * Both lists start empty, so the pager shows no pages until addFragment is called.
     */
    public TabAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appending to both lists together keeps them the same length, so getPageTitle(i) always
     * matches getItem(i).
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
