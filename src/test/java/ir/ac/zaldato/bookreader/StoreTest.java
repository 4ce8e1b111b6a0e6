/*
 * Drives the store's screens end to end under Robolectric; each test talks over HTTP to the stub
 * server that StubServerRule starts for it. Tests build real activities, click and type into their
 * views, and use waitFor to pump the main looper until replies from background threads have
 * updated the views. The tests cover the login steps through to the saved PersonInfo, the home
 * groups, tab switching, search paging, and category drill-down and paging. whileDown makes one
 * page request fail, and a later scroll is then expected to load it.
 */
package ir.ac.zaldato.bookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ir.ac.zaldato.bookreader.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ir.ac.zaldato.bookreader.adapters.AdapterVerticalProductsList;
import ir.ac.zaldato.bookreader.compound.ActivationCodeView;
import ir.ac.zaldato.bookreader.fragments.CategoriesFragment;
import ir.ac.zaldato.bookreader.fragments.HomeFragment;
import ir.ac.zaldato.bookreader.fragments.LoginActivationFragment;
import ir.ac.zaldato.bookreader.fragments.SearchFragment;
import ir.ac.zaldato.bookreader.model.PersonInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The Robolectric application, used for the package manager and for PersonInfo storage.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StubServerRule stub = new StubServerRule();

    @Test
    public void loginStepsEndInMainActivityWithSavedPerson() throws Exception {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest's launcher entry is the login screen, then builds that screen
        // from the same intent.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();

        ((EditText) controller.get().findViewById(R.id.login_mobile)).setText("09125550000");
        controller.get().findViewById(R.id.login_sendBtn).performClick();
        // The activation code field appears only after the server has answered the send request,
        // so its presence ends the wait.
        waitFor(() -> controller.get().findViewById(R.id.login_code) != null);
        // Recreating the activity checks that the activation step is still shown afterwards. Views
        // must be looked up on the new instance that controller.get() returns, not the old one.
        controller.recreate();
        LoginActivity activity = controller.get();
        assertTrue(activity.fragment instanceof LoginActivationFragment);

        ActivationCodeView code = activity.findViewById(R.id.login_code);
        View loading = activity.findViewById(R.id.login_loading);
        // Reads the code the server issued for this number, so a different six-digit code can be
        // entered first: if the issued code is 000000 the wrong one is 111111, otherwise it is
        // 000000.
        String right = stub.server.lastActivationCode("09125550000");
        code.setCode(right.equals("000000") ? "111111" : "000000");
        // The loading view going GONE marks the end of the server check. By then the field has
        // been cleared, an error toast has been shown and no person has been saved.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals("", code.getCode());
        assertEquals("کد فعال‌سازی نادرست است", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertNull(PersonInfo.load(context));

        // Entering the issued code leads on to the name step, whose name field is awaited.
        code.setCode(right);
        waitFor(() -> activity.findViewById(R.id.login_name) != null);
        ((EditText) activity.findViewById(R.id.login_name)).setText("مینا");
        ((EditText) activity.findViewById(R.id.login_family)).setText("کریمی");
        activity.findViewById(R.id.login_saveBtn).performClick();
        // Saving finishes the activity. The intent it started is then read from the shadow's
        // started-activity queue.
        waitFor(activity::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PersonInfo person = PersonInfo.load(context);
        assertEquals("مینا", person.name);
        assertEquals("09125550000", person.mobile);
        // A nonempty token shows that the server's login reply was stored, not only the typed
        // fields.
        assertTrue(person.token.length() > 0);
    }

    @Test
    public void mainActivityShowsHomeGroupsSwitchesTabsAndSearches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the first fragment transaction commit before navManager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.navManager.getLastFragment() instanceof HomeFragment);
        ViewGroup groups = activity.findViewById(R.id.productList_layout);
        // The three home groups are added after the HTTP reply arrives, so waitFor polls for them.
        waitFor(() -> groups.getChildCount() == 3);
        assertEquals("تازه‌ترین‌ها", ((TextView) groups.getChildAt(0).findViewById(R.id.cmp_title)).getText().toString());

        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.menu_category);
        // Each tab selection commits its fragment through the main looper, so the looper is
        // drained before the top fragment is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.navManager.getLastFragment() instanceof CategoriesFragment);
        nav.setSelectedItemId(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.navManager.getLastFragment() instanceof SearchFragment);

        ((EditText) activity.findViewById(R.id.searchText)).setText("کاغذ");
        activity.findViewById(R.id.searchBtn).performClick();
        RecyclerView list = activity.findViewById(R.id.product_list_recycler);
        // Waits for a first child that actually holds a productTitle view, not just for any child.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.productTitle) != null);
        assertEquals("تاریخ کوتاه کاغذ", ((TextView) list.getChildAt(0).findViewById(R.id.productTitle)).getText().toString());

        ((EditText) activity.findViewById(R.id.searchText)).setText("ی"); // all 15 books, 10 a page
        activity.findViewById(R.id.searchBtn).performClick();
        // The adapter is read after the second search. getRealItemCount counts loaded products,
        // and 10 is one full page of the 15 matches.
        AdapterVerticalProductsList found = (AdapterVerticalProductsList) list.getAdapter();
        waitFor(() -> found.getRealItemCount() == 10);
        stub.whileDown(() -> list.scrollToPosition(found.getItemCount() - 1)); // the next page fails
        // A small scroll back lets the list react again, which is when the retry is expected;
        // waitFor then sees 10 + 5 = 15.
        list.scrollBy(0, -10); // and comes when the list is scrolled again
        waitFor(() -> found.getRealItemCount() == 15);
    }

    /** Opens the categories tab and waits for its first level. */
    private static ViewFlipper openCategories(MainActivity activity) throws Exception {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_category);
        // The tab switch is committed before the flipper is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewFlipper levels = activity.findViewById(R.id.catsViewFlipepr);
        // The first level is ready once the row with the known top-level title exists; categoryRow
        // returns null until then.
        waitFor(() -> categoryRow(levels, "ادبیات") != null);
        return levels;
    }

    /** The row of the shown category level with the given title, or null. */
    private static View categoryRow(ViewFlipper levels, String title) {
        // getCurrentView is null while the flipper has no child, and the loop condition guards
        // against that.
        ViewGroup rows = (ViewGroup) levels.getCurrentView();
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            // Rows without a category_text view are skipped instead of failing the lookup.
            TextView text = rows.getChildAt(i).findViewById(R.id.category_text);
            if (text != null && text.getText().toString().equals(title)) return rows.getChildAt(i);
        }
        return null;
    }

    @Test
    public void leafCategoryHasNoChildButton() throws Exception {
        ViewFlipper levels = openCategories(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The top-level row shows its children button. Clicking it loads the next level, so the
        // flipper's current view then holds the child rows.
        View children = categoryRow(levels, "ادبیات").findViewById(R.id.category_childsBtn);
        assertEquals(View.VISIBLE, children.getVisibility());
        children.performClick();
        waitFor(() -> categoryRow(levels, "شعر") != null);
        // A category with no children of its own hides its children button with GONE.
        assertEquals(View.GONE, categoryRow(levels, "شعر").findViewById(R.id.category_childsBtn).getVisibility());
    }

    @Test
    public void categoryListPagesToItsSecondPageAlsoAfterAFailedTry() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking the row itself, not its children button, opens that category's product list.
        categoryRow(openCategories(activity), "ادبیات").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.product_list_recycler);
        AdapterVerticalProductsList products = (AdapterVerticalProductsList) list.getAdapter();
        waitFor(() -> products.getRealItemCount() == 10);
        // After the failed request, the first 10 products must still be shown.
        stub.whileDown(() -> list.scrollToPosition(products.getItemCount() - 1)); // the next page fails
        assertEquals(View.VISIBLE, list.getVisibility()); // and the first page stays
        assertEquals(10, products.getRealItemCount());
        // Repeating the same scroll loads the second page: 10 + 3 = 13 in all.
        list.scrollToPosition(products.getItemCount() - 1);
        waitFor(() -> products.getRealItemCount() == 13);
    }
}
