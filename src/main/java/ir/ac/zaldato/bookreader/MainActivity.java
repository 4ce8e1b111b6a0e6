/*
 * Main screen: a toolbar, a bottom navigation bar, and a NavigationManager that swaps fragments
 * into page_frame. Tab selections go to home, categories, search or profile. The profile tab first
 * requires login and otherwise opens LoginActivity for a result. Toolbar buttons are forwarded to
 * the current fragment when it is a ProductDetailsFragment. Back presses go to the navigation
 * stack first, and the app exits only on a second press within two seconds.
 */
package ir.ac.zaldato.bookreader;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ir.ac.zaldato.bookreader.compound.BottomNavigationViewEx;
import ir.ac.zaldato.bookreader.fragments.BaseFragment;
import ir.ac.zaldato.bookreader.fragments.CategoriesFragment;
import ir.ac.zaldato.bookreader.fragments.HomeFragment;
import ir.ac.zaldato.bookreader.fragments.ProductDetailsFragment;
import ir.ac.zaldato.bookreader.fragments.ProfileFragment;
import ir.ac.zaldato.bookreader.fragments.SearchFragment;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.NavigationManager;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;

public class MainActivity extends BaseActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Request code for LoginActivity, matched in onActivityResult together with
     * LoginActivity.LOGIN_SUCCESS.
     */
    private static final int LOGIN_REQUEST = 1;

    BottomNavigationViewEx ctr_bottomNavigationBar;
    public NavigationManager navManager;
    PersonInfo person;
    /**
     * Time of the last back press that was not used by navigation; 0 means no press yet.
     */
    long backPressTime = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navManager = new NavigationManager(this, R.id.page_frame);
        person = PersonInfo.load(this);

        setContentView(R.layout.main_activity);

        if (person != null)
            MLog.d("personInfo: " + person.toString());
        else
            MLog.d(">>> person is null <<<");

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        assignViews();
    }

    private void assignViews() {
        ctr_bottomNavigationBar = (BottomNavigationViewEx) findViewById(R.id.bottom_navigation);
        ctr_bottomNavigationBar.setTypeface(FontCache.get(this, null));
        ctr_bottomNavigationBar.setTextSize(13);
        ctr_bottomNavigationBar.setOnNavigationItemSelectedListener(this);

        // The bookmark and share buttons act only when the top fragment is a
        // ProductDetailsFragment; on other pages they do nothing.
        findViewById(R.id.bookmarkBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment f = navManager.getLastFragment();
                if (f != null && f instanceof ProductDetailsFragment) {
                    ProductDetailsFragment pdf = (ProductDetailsFragment) f;
                    pdf.onBookmarkBtnClicked(view);
                }
            }
        });
        findViewById(R.id.shareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment f = navManager.getLastFragment();

                if (f != null && f instanceof ProductDetailsFragment) {
                    ProductDetailsFragment pdf = (ProductDetailsFragment) f;
                    pdf.onShareToBtnClicked(view);
                }

            }
        });

        findViewById(R.id.backBtnProductDetails).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        findViewById(R.id.backBtnProductList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Marks the home tab as selected once the listener is attached.
        selectMenu(R.id.menu_home);
    }

    @Override
    public void onBackPressed() {
        boolean isConsumed = navManager.handleBackPress();
        if (isConsumed)
            return;

        // Example: a first press at t = 10000 stores 10000 and shows the hint; a second press at t
        // = 11500 is 1500 ms later, under 2000, so the activity finishes.
        if (System.currentTimeMillis() - backPressTime < 2000)
            finish();
        else {
            MToast.show(this, "برای خروج، دوباره کلید بازگشت را بزنید!", MToast.LENGTH_Short);
            backPressTime = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int selectedMenuId = ctr_bottomNavigationBar.getSelectedItemId();
        int menuId = menuItem.getItemId();
        // Selecting the tab that is already active does nothing, so the current fragment is not
        // opened again; at start the home tab is already active but no page is shown yet.
        if (menuId == selectedMenuId && navManager.getLastFragment() != null)
            return true;

        switch (menuId) {
            case R.id.menu_home:
                navManager.goTo(HomeFragment.class, null, true);
                break;

            case R.id.menu_category:
                navManager.goTo(CategoriesFragment.class, null, true);
                break;

            case R.id.menu_search:
                navManager.goTo(SearchFragment.class, null, true);
                break;

            case R.id.menu_user:
                // Returning false keeps the profile tab unselected while login runs in
                // LoginActivity.
                if (goToLoginPage())
                    return false;

                navManager.goTo(ProfileFragment.class, null, true);
                break;
        }

        return true;
    }


    public void setNavbarVisibility(boolean isVisible) {
        ctr_bottomNavigationBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void selectMenu(int menuId) {
        ctr_bottomNavigationBar.setSelectedItemId(menuId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOGIN_REQUEST && resultCode == LoginActivity.LOGIN_SUCCESS) {
            // Every BaseFragment held by the navigation manager is told, so pages already built
            // can refresh for the logged-in user.
            for (Fragment f : navManager.getAllFragments()) {
                if (f instanceof BaseFragment) {
                    BaseFragment bf = (BaseFragment) f;
                    bf.onUserLoggedIn();
                }
            }
        }
    }

    /**
     * Returns true only when it launched LoginActivity; callers use that to stop their own
     * navigation.
     */
    public boolean goToLoginPage() {
        if (!PersonInfo.isLogin(this)) {
            //login
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("inapp", true);
            this.startActivityForResult(intent, LOGIN_REQUEST);
            return true;
        } else {
            return false;
        }
    }



}
