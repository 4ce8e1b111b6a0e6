/*
 * Drives fragment navigation inside one container of an activity and keeps the toolbar in step
 * with the fragment shown. Each fragment is tagged with its class name plus its serialized
 * arguments, and that tag names both the transaction and the back stack entry, so the same screen
 * with the same arguments is found again instead of stacked twice. The goTo overloads build or
 * reuse that tag and route to attach or attachAsRoot, and these skip the transaction when that tag
 * is already on top. Back handling first lets a visible BaseFragment consume the press, then pops
 * and refreshes the toolbar. The state is only the activity, its FragmentManager and the container
 * id, all set by the constructor.
 */
package ir.ac.zaldato.bookreader.tools;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.fragments.BaseFragment;
import ir.ac.zaldato.bookreader.fragments.CategoriesFragment;
import ir.ac.zaldato.bookreader.fragments.DownloadsFragment;
import ir.ac.zaldato.bookreader.fragments.ProductDetailsFragment;
import ir.ac.zaldato.bookreader.fragments.ProductsListFragment;
import ir.ac.zaldato.bookreader.fragments.SearchFragment;
import ir.misalia.tools.MLog;
import ir.misalia.tools.utils.ArrayUtils;
import ir.misalia.tools.widget.MTextView;

import java.util.List;

public class NavigationManager {

    private FragmentManager mFragmentManager;
    private AppCompatActivity mActivity;

    @IdRes
    int mContainer;

    /**
     * With a null activity all fields stay unset; attach, attachAsRoot, popBackStackImmediate and
     * isExistsBackStack then return early, but the other methods require a real activity.
     */
    public NavigationManager(AppCompatActivity activity, @IdRes int container) {
        if (activity == null)
            return;
        mActivity = activity;
        mFragmentManager = activity.getSupportFragmentManager();
        mContainer = container;
    }

    public void attach(Fragment fragment, boolean isAnimated, String tag) {
        attach(fragment, mContainer, isAnimated, tag);
    }

    /**
     * An empty or null tag replaces the fragment without adding a back stack entry, so back cannot
     * return to the previous one. The commit runs asynchronously, but the toolbar is switched
     * right away from the fragment passed in.
     */
    public void attach(Fragment fragment, int containerId, boolean isAnimated, String tag) {
        if (mFragmentManager == null || isAtTheTopOnBackStack(tag))
            return;

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (isAnimated) {
            ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out
                    , R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        if (!TextUtils.isEmpty(tag))
            ft.addToBackStack(tag);
        ft.replace(containerId, fragment, tag);
        ft.commit();

        setToolBar(fragment);

    }

    /**
     * The top check runs before clearing, so asking for the current root again leaves the stack
     * untouched.
     */
    public void attachAsRoot(Fragment fragment, boolean isAnimated, String tag) {
        if (mFragmentManager == null || isAtTheTopOnBackStack(tag))
            return;

        // the count shrinks while popping, so take it once up front
        int entryCount = mFragmentManager.getBackStackEntryCount();
        for (int i = 0; i < entryCount; i++) {
            mFragmentManager.popBackStackImmediate();
        }

        attach(fragment, isAnimated, tag);
    }

    /**
     * Afterwards the visible BaseFragment is told through onAgainDisplayed that it is shown again.
     * Returns false when nothing could be popped.
     */
    public boolean popBackStackImmediate() {

        if (mFragmentManager == null)
            return false;

        if (mFragmentManager.getBackStackEntryCount() == 0)
            return false;

        mFragmentManager.popBackStackImmediate();

        Fragment fragment = getLastFragment();
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).onAgainDisplayed();

        return true;
    }

    /**
     * Compares against the name of the newest entry. TextUtils.equals treats two nulls as equal.
     */
    private boolean isAtTheTopOnBackStack(String tag) {
        if (mFragmentManager.getBackStackEntryCount() == 0)
            return false;

        return TextUtils.equals(mFragmentManager.getBackStackEntryAt(mFragmentManager.getBackStackEntryCount() - 1).getName(), tag);
    }

    public boolean isBackstackEmpty() {
        return mFragmentManager.getBackStackEntryCount() == 0;
    }

    public int getBackstackEntryCount() {
        return mFragmentManager.getBackStackEntryCount();
    }


    /**
     * When not going to the root, popping with flags 0 removes only the entries above the one with
     * this tag and keeps that entry. The next attach then finds the tag on top and does nothing,
     * so an existing entry is reused; if the tag is absent, nothing is popped and the fragment is
     * added.
     */
    public void goTo(Fragment fragment, boolean isAnimated, boolean asRoot) {
        String tag = getTag(fragment);
        if (asRoot)
            attachAsRoot(fragment, isAnimated, tag);
        else {
            mFragmentManager.popBackStackImmediate(tag, 0);
            attach(fragment, isAnimated, tag);
        }
    }


    /**
     * Scans every back stack entry from oldest to newest, logging each name. A null tag gives
     * false.
     */
    public boolean isExistsBackStack(String tag) {
        MLog.d("-----------------------------");
        MLog.d(" >>> " + tag);
        if (tag == null || mFragmentManager == null)
            return false;
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
            String entryTag = mFragmentManager.getBackStackEntryAt(i).getName();
            MLog.d(" >>> -- " + entryTag);
            if (tag.equals(entryTag))
                return true;
        }
        MLog.d("-----------------------------");
        return false;
    }

    public <T extends Fragment> void goTo(Class<T> clazz) {
        goTo(clazz, null, false, false);
    }

    public <T extends Fragment> void goTo(Class<T> clazz, Bundle args) {
        goTo(clazz, args, false, false);
    }

    public <T extends Fragment> void goTo(Class<T> clazz, Bundle args, boolean asRoot) {
        goTo(clazz, args, false, asRoot);
    }

    /**
     * The tag is built the same way as getTag, so a class with equal arguments matches its earlier
     * entry. For example, args {id=5} give the class name followed by "&id:5". The class needs a
     * public no-argument constructor; instantiation errors are printed and nothing is shown.
     */
    public <T extends Fragment> void goTo(Class<T> clazz, Bundle args, boolean isAnimated, boolean asRoot) {
        try {
            String tag = clazz.getName() + bundleToString(args);
            if (isExistsBackStack(tag)) {
                mFragmentManager.popBackStackImmediate(tag, 0);
            } else {
                MLog.d(">>> ** 2");
                T fragment = clazz.newInstance();
                if (fragment != null) {
                    fragment.setArguments(args);
                    goTo(fragment, isAnimated, asRoot);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getTag(Fragment fragment) {
        if (fragment == null)
            return null;
        Bundle args = fragment.getArguments();
        String tag = fragment.getClass().getName();
        return tag + bundleToString(args);
    }

    /**
     * Each key adds "&key:value". Arrays are passed through ArrayUtils.toString so that their
     * string, and with it the tag, depends on the array rather than on its identity string. Null
     * or empty args give "".
     */
    private String bundleToString(Bundle args) {
        String str = "";
        if (args != null) {
            for (String key : args.keySet()) {
                Object obj = args.get(key);
                if (obj != null && obj.getClass().isArray()) {
                    str += "&" + key + ":" + ArrayUtils.toString(obj);
                } else {
                    str += "&" + key + ":" + obj;
                }
            }
        }
        return str;
    }

    public List<Fragment> getAllFragments() {
        return mFragmentManager.getFragments();
    }

    /**
     * Returns the first visible fragment in the manager's list, or null if none is visible.
     */
    public Fragment getLastFragment() {
        List<Fragment> fragments = mFragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * The press is consumed by the fragment first. With one entry or fewer, false is returned so
     * the activity handles back and the first entry is never popped here.
     */
    public boolean handleBackPress() {
        Fragment topFragment = getLastFragment();
        if (topFragment != null && topFragment instanceof BaseFragment)
            if (((BaseFragment) topFragment).onBackPressed())
                return true;

        if (mFragmentManager.getBackStackEntryCount() <= 1)
            return false;

        boolean b = popBackStackImmediate();
        setToolBar(getLastFragment());
        return b;
    }

    /**
     * A CategoriesFragment leaves the toolbars as they are. All other fragments show the top bar,
     * hide the three variants, then show exactly one of them. The activity layout must contain
     * every id used here.
     */
    private void setToolBar(Fragment fragment) {

        if (fragment instanceof CategoriesFragment)
            return;

        View defaultToolBar = mActivity.findViewById(R.id.MainLogo);
        View productDetailsToolBar = mActivity.findViewById(R.id.favoritIncludeLayout);
        View productListToolBar = mActivity.findViewById(R.id.toolbarProductsList);

        mActivity.findViewById(R.id.toolbar_top).setVisibility(View.VISIBLE);

        defaultToolBar.setVisibility(View.GONE);
        productDetailsToolBar.setVisibility(View.GONE);
        productListToolBar.setVisibility(View.GONE);

        if (fragment instanceof ProductDetailsFragment)
            productDetailsToolBar.setVisibility(View.VISIBLE);
        else if (fragment instanceof ProductsListFragment || fragment instanceof DownloadsFragment)
            productListToolBar.setVisibility(View.VISIBLE);
        else if (fragment instanceof SearchFragment)
            defaultToolBar.setVisibility(View.VISIBLE);
        else {
            defaultToolBar.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Shows the logo toolbar and hides the list and details variants, without touching the title.
     */
    public void setMainCategoryToolbar() {
        mActivity.findViewById(R.id.MainLogo).setVisibility(View.VISIBLE);
        mActivity.findViewById(R.id.toolbarProductsList).setVisibility(View.GONE);
        View appbarLayout = mActivity.findViewById(R.id.toolbar_top);
        appbarLayout.setVisibility(View.VISIBLE);
        View productDetailsToolBar = mActivity.findViewById(R.id.favoritIncludeLayout);
        productDetailsToolBar.setVisibility(View.GONE);

    }

    /**
     * Leaves the details toolbar visibility unchanged. A null title keeps whatever title is
     * already shown.
     */
    public void setSubCategoryToolbar(String mainCategoryTitle) {
        mActivity.findViewById(R.id.MainLogo).setVisibility(View.GONE);
        mActivity.findViewById(R.id.toolbarProductsList).setVisibility(View.VISIBLE);
        if (mainCategoryTitle != null) {
            MTextView listPageTitle = mActivity.findViewById(R.id.listPageTitle);
            listPageTitle.setText(mainCategoryTitle);
        }

    }
}
