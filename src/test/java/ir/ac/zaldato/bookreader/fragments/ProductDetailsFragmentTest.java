/*
 * Checks the product page, the downloads list and the profile tab against the stub server. Each
 * test is signed in as a user whose account the server creates in signIn, and runs on a fresh
 * MainActivity. Pages open through navManager.goTo, and waitFor waits for the server's replies.
 * Covered are the detail rows, downloading a book in encrypted form and opening it in the reader,
 * favourites and sharing, deleting downloads, and logout with per-user downloads. So are a refused
 * wallet payment, comment paging, likes, posting and row reuse, star dragging, a failed details
 * request and an attachment download.
 */
package ir.ac.zaldato.bookreader.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ir.ac.zaldato.bookreader.StubServerRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.LoginActivity;
import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.StubServerRule;
import ir.ac.zaldato.bookreader.adapters.AdapterCommentList;
import ir.ac.zaldato.bookreader.compound.RateBarView;
import ir.ac.zaldato.bookreader.model.DownloadInfo;
import ir.ac.zaldato.bookreader.model.DownloadedProduct;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.model.database.database;
import ir.ac.zaldato.bookreader.tools.DownloadHelper;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.ac.zaldato.epubreader.EpubTextViewActivity;
import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.Purchases;

/**
 * The product page as the store opens it, and the downloads and profile pages after it, against
 * the stand-in server (stubs/server).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailsFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final StubServerRule stub = new StubServerRule();
    private MainActivity activity;

    /**
     * Performs the activation exchange directly through WebUtil instead of the login screen. It
     * requests a code, reads the issued code back from the server and confirms it, then saves a
     * PersonInfo built from the reply's userId and token.
     */
    private void signIn(String mobile) throws Exception {
        WebUtil.makeRequest(context, "https://mobileadmin.example/api/userapi.ashx?func=sendActivationCode")
                .addPostParam("mobile", mobile).post();
        JSONObject account = WebUtil.makeRequest(context, "https://mobileadmin.example/api/userapi.ashx?func=checkActivationCode")
                .addPostParam("mobile", mobile).addPostParam("code", stub.server.lastActivationCode(mobile)).post().getResultJSONObject();
        PersonInfo person = new PersonInfo();
        person.userId = account.optLong("userId");
        person.token = account.optString("token");
        person.mobile = mobile;
        person.balance = 50000; // enough, as the app sees it, to pay from the wallet
        person.save(context);
    }

    @Before
    public void signInAndStart() throws Exception {
        // The second user in the profile test signs in with a different number, so the two users'
        // downloads can be told apart.
        signIn("09120000001");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Opens the page for productId and returns the fragment container. The wait requires a
     * nonempty title, not just the title view, so the details reply has been shown.
     */
    private View open(long productId) throws Exception {
        Bundle args = new Bundle();
        args.putLong("id", productId);
        activity.navManager.goTo(ProductDetailsFragment.class, args);
        waitFor(() -> activity.findViewById(R.id.productTitle) != null
                && ((TextView) activity.findViewById(R.id.productTitle)).length() > 0);
        return activity.findViewById(R.id.container);
    }

    /**
     * Throws NullPointerException if v has no view with that id, and ClassCastException if the
     * view is not a TextView.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Drains the looper so work posted by the selection has run before the caller looks up views.
     */
    private static void selectTab(View page, int index) {
        ((TabLayout) page.findViewById(R.id.tabLayout)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the book's page and downloads the book from it. */
    private View openAndDownload(long productId) throws Exception {
        View page = open(productId);
        View download = page.findViewById(R.id.downloadBtn), read = page.findViewById(R.id.readBtn);
        // Waits for the download button to show, and afterwards treats the read button showing as
        // the end of the download.
        waitFor(() -> download.getVisibility() == View.VISIBLE);
        download.performClick();
        waitFor(() -> read.getVisibility() == View.VISIBLE);
        return page;
    }

    /** The downloads list, as the profile tab opens it. */
    private View myDownloads() {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_user);
        // Each click commits a fragment through the main looper. After both, the top fragment is
        // the downloads list, and its root view is returned.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.profile_myDownloads).performClick();
        // The returned view is the fragment's own root, so lookups on it stay within the downloads
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.navManager.getLastFragment().getView();
    }

    @Test
    public void freeBookShowsItsDetailsAndDownloadsTheEncryptedBookForTheReader() throws Exception {
        View page = openAndDownload(1);
        assertEquals("باغ آینه‌ها", text(page, R.id.productTitle));
        ViewGroup props = page.findViewById(R.id.properties_keyValueContainer);
        StringBuilder shown = new StringBuilder();
        // The last child of the property container is left out. Each row before it adds key +
        // value and a newline, and the joined text must contain the expected author and publisher
        // lines.
        for (int i = 0; i < props.getChildCount() - 1; i++)
            shown.append(text(props.getChildAt(i), R.id.keyValue_key)).append(text(props.getChildAt(i), R.id.keyValue_value)).append('\n');
        assertTrue(shown.toString(), shown.toString().contains("نویسنده: مریم کاظمی\nناشر: نشر نمونه\n"));

        // Downloaded books go to getEPUB_DIR()/<product id>/book.epub.
        byte[] stored = Files.readAllBytes(new File(Application.getEPUB_DIR() + "/1/book.epub").toPath());
        // An EPUB is a ZIP, and a ZIP's bytes start with PK. The stored file must not start that
        // way, but decrypting it with CryptoUtils.decrypt as called here must give a ZIP again.
        assertFalse(new String(stored, 0, 2).equals("PK"));
        assertEquals("PK", new String(CryptoUtils.decrypt(null, null, stored), 0, 2));

        page.findViewById(R.id.readBtn).performClick();
        // The reader is started with the product id, as a string, under its BOOKNAME extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpubTextViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("ir.ac.zaldato.epubreader.BOOKNAME"));
    }

    @Test
    public void boughtBookDownloadsAndTheReaderOpensItOnChapterOne() throws Exception {
        // Records on the server that this user bought product 3, so the paid book can be
        // downloaded.
        Purchases.markBought(stub.server, PersonInfo.load(context).userId, 3);
        openAndDownload(3).findViewById(R.id.readBtn).performClick();
        // The reader is built from the exact intent the page started, so it receives the same
        // extras.
        EpubTextViewActivity reader = Robolectric.buildActivity(EpubTextViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The reader is ready when it has counted pages and its loading indicator no longer shows.
        waitFor(() -> reader.epubInfo.getPageCount() > 0 && reader.findViewById(R.id.epubPageLoading).getVisibility() != View.VISIBLE);
        // The reader must open on chapter index 1, whose text view starts with the expected
        // chapter heading.
        assertEquals(1, reader.epubInfo.chapterIndex);
        assertTrue(text(reader.findViewById(android.R.id.content), R.id.epubTextview).startsWith("فصل اول: آغاز"));
    }

    @Test
    public void favouriteGoesOnAndOffFromTheToolbarAfterLoginAndShareStartsAChooser() throws Exception {
        open(1);
        TextView bookmark = activity.findViewById(R.id.bookmarkBtn);
        // Starts with the icon_bookmark_o glyph, before the book is a favourite.
        assertEquals(context.getString(R.string.icon_bookmark_o), bookmark.getText().toString());
        PersonInfo person = PersonInfo.load(context);
        // With no saved person, the click starts LoginActivity instead of changing the favourite.
        person.delete(context);
        bookmark.performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Saving the same person back restores the signed-in state without going through the login
        // screen.
        person.save(context); // as the login steps do

        // Two clicks: the first must show icon_bookmark and the second icon_bookmark_o, each after
        // the server's reply. The toast checked afterwards is the one from the removal.
        for (String icon : new String[]{context.getString(R.string.icon_bookmark), context.getString(R.string.icon_bookmark_o)}) {
            bookmark.performClick();
            waitFor(() -> bookmark.getText().toString().equals(icon));
        }
        assertEquals("از لیست محصولات مورد علاقه حذف شد", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        activity.findViewById(R.id.shareBtn).performClick();
        // Share goes through a chooser; the wrapped intent in EXTRA_INTENT carries text that
        // begins with the quoted title.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("«باغ آینه‌ها»"));
    }

    @Test
    public void downloadsListOpensTheBookInItsReaderAndDeleteRemovesFileAndRow() throws Exception {
        openAndDownload(1);
        File book = new File(Application.getEPUB_DIR() + "/1/book.epub");
        View downloads = myDownloads();
        RecyclerView list = downloads.findViewById(R.id.product_list_recycler);
        // The single downloaded book is the first row of the list.
        View row = list.getChildAt(0);
        assertEquals("باغ آینه‌ها", text(row, R.id.productTitle));
        row.findViewById(R.id.readBtn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpubTextViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("ir.ac.zaldato.epubreader.BOOKNAME"));

        // The delete takes effect at once: the adapter, the file, the DownloadedProduct table and
        // the empty message are checked without waiting.
        row.findViewById(R.id.deleteBtn).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(book.exists());
        assertTrue(new DownloadedProduct(database.getInstance(context)).loadAll().isEmpty());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.empty_list_message).getVisibility());
    }

    @Test
    public void profileShowsTheServersNameAndBalanceLogsOutAndTheNextUserSeesOnlyOwnDownloads() throws Exception {
        File book = new File(Application.getEPUB_DIR() + "/1/book.epub");
        openAndDownload(1);
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.menu_user);
        View screen = activity.getWindow().getDecorView();
        waitFor(() -> text(screen, R.id.profile_name_tv).equals("سارا احمدی"));
        // The shown credit differs from the 50000 balance saved in signIn, so it comes from the
        // server's reply, as does the awaited name.
        assertEquals("اعتبار حساب:\u200c ٢٥٠٠٠ تومان", text(screen, R.id.profile_credit_tv));
        activity.findViewById(R.id.profile_logout).performClick();
        // Logging out clears the saved person and returns to the home fragment once the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PersonInfo.load(context));
        assertTrue(activity.navManager.getLastFragment() instanceof HomeFragment);

        // While signed out, selecting the profile tab starts LoginActivity instead.
        nav.setSelectedItemId(R.id.menu_user);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn("09120000002");
        // After signIn has saved the second user, LOGIN_SUCCESS is delivered to the activity as if
        // the login screen had finished.
        shadowOf(activity).receiveResult(login, LoginActivity.LOGIN_SUCCESS, null);
        View downloads = myDownloads();
        // The second user sees an empty list even though the first user's file is still on disk.
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.empty_list_message).getVisibility());
        assertTrue(book.exists()); // the first user's book stays theirs
    }

    @Test
    public void paidBookOffersBuyingAndTheWalletPaymentIsRefused() throws Exception {
        View page = open(3);
        View buy = page.findViewById(R.id.buyBtn);
        waitFor(() -> buy.getVisibility() == View.VISIBLE);
        buy.performClick();
        // The latest dialog is the payment choice. Counting toasts before the click lets the wait
        // detect the failure message.
        Dialog pay = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        pay.findViewById(R.id.payDialog_itemWallet).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("عملیات خرید با مشکل مواجه شد!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // After the refused payment the page still offers buying and no download.
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.downloadBtn).getVisibility());
    }

    /** Goes tab by tab to the first and back to the comments, whose view is then made again. */
    private static RecyclerView commentsAfterSwitchingTabs(View page) {
        // Selects tabs 1, 0, 1 and 2, leaving the comments tab and coming back. The list is then
        // looked up again in the page.
        for (int tab : new int[]{1, 0, 1, 2})
            selectTab(page, tab);
        return page.findViewById(R.id.commentList);
    }

    /** Each comment row laid out shows its own comment's reply block, rating and user icon. */
    private void assertRowsShowTheirOwnComment(RecyclerView list) {
        // getItems holds only the comments, while adapter position 0 is the rating header. So the
        // row at position p shows item p - 1, and rows that are not CommentHolders, such as the
        // header, are skipped.
        JSONArray items = ((AdapterCommentList) list.getAdapter()).getItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder row = list.getChildViewHolder(list.getChildAt(i));
            if (!(row instanceof AdapterCommentList.CommentHolder)) continue;
            JSONObject item = items.optJSONObject(row.getAdapterPosition() - 1);
            boolean admin = item.optBoolean("IsAdmin");
            // A reply block shows exactly when the comment has a ParentId. Admin comments hide the
            // rating and use icon_comment instead of icon_user.
            assertEquals(item.has("ParentId") ? View.VISIBLE : View.GONE, row.itemView.findViewById(R.id.CommentParentLayout).getVisibility());
            assertEquals(admin ? View.GONE : View.VISIBLE, row.itemView.findViewById(R.id.commentRateLayaout).getVisibility());
            assertEquals(context.getString(admin ? R.string.icon_comment : R.string.icon_user), text(row.itemView, R.id.iconCommentUser));
        }
    }

    @Test
    public void commentsArePagedLikedAndPostedAndKeptOverTabSwitches() throws Exception {
        View page = open(1);
        selectTab(page, 2);
        RecyclerView first = page.findViewById(R.id.commentList);
        // At least 5 loaded comments make up the first page.
        waitFor(() -> ((AdapterCommentList) first.getAdapter()).getRealItemCount() >= 5);
        View header = first.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(67, ((RateBarView) header.findViewById(R.id.rate5)).getProgress()); // 2 of 3 votes
        // rate4 has 1 of the 3 votes, which is 33.3, shown as 33; together with 66.7 shown as 67
        // on rate5, the bars are rounded to the nearest whole percent.
        assertEquals(33, ((RateBarView) header.findViewById(R.id.rate4)).getProgress());

        RecyclerView list = commentsAfterSwitchingTabs(page);
        AdapterCommentList comments = (AdapterCommentList) list.getAdapter();
        // The list rebuilt after the tab switches still holds the 5 loaded comments.
        assertEquals(5, comments.getRealItemCount());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("+١", text(row, R.id.like));
        row.findViewById(R.id.likeBtn).performClick();
        // Position 1 is the first comment. One like moves its count from +١ to +٢ in Persian
        // digits, once the server's reply has been bound to the row.
        waitFor(() -> text(list.findViewHolderForAdapterPosition(1).itemView, R.id.like).equals("+٢"));

        stub.whileDown(() -> list.scrollToPosition(comments.getItemCount() - 1)); // the next page fails
        list.scrollToPosition(comments.getItemCount() - 1); // and comes at the next scroll to the end
        // The second page adds 2 comments, 7 in all, and the count is still 7 after another round
        // of tab switches.
        waitFor(() -> comments.getRealItemCount() == 7);
        RecyclerView again = commentsAfterSwitchingTabs(page);
        assertEquals(7, ((AdapterCommentList) again.getAdapter()).getRealItemCount());
        for (int step = 0; step < 40; step++) { // up and down again, rows scrolled out are used again
            // 20 steps of 100 px up and then 20 down; every bound row is checked after each step.
            again.scrollBy(0, step < 20 ? -100 : 100);
            assertRowsShowTheirOwnComment(again);
        }

        page.findViewById(R.id.addCommentBtn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        long now = SystemClock.uptimeMillis();
        // A press at x=500, y=5 on the rating view sets a rate before the text is entered and
        // submitted. The dialog closing marks the server's acceptance.
        add.findViewById(R.id.myrateview).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 5, 0));
        ((EditText) add.findViewById(R.id.commentText)).setText("کتاب خوبی بود");
        add.findViewById(R.id.submit_action).performClick();
        waitFor(() -> !add.isShowing());
        assertEquals("نظر شما با موفقیت ثبت شد", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void starsDraggedRightAfterThePressShowTheRateWhereTheDragEnds() throws Exception {
        open(1).findViewById(R.id.addCommentBtn).performClick();
        View stars = ShadowDialog.getLatestDialog().findViewById(R.id.myrateview);
        shadowOf(Looper.getMainLooper()).idle();
        // The size is read after idle(), once the dialog's layout has run under native graphics.
        int w = stars.getWidth(), h = stars.getHeight();
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, w - 1, h / 2f, 0)); // five stars
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, w / 5f, h / 2f, 0)); // dragged back to one
        // Advances the main looper clock by 500 ms, so delayed work posted by the touches has run
        // before the view is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Bitmap shown = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        stars.draw(new Canvas(shown));
        // With five equal stars across the width, w/10 is the middle of the first star and w/2 the
        // middle of the third. Colours are compared as ARGB ints.
        assertEquals(0xfff2d300, shown.getPixel(w / 10, h / 2)); // the first star is full
        assertEquals(0xffebebeb, shown.getPixel(w / 2, h / 2)); // the middle one empty
    }

    @Test
    public void pageStaysOpenWhenItsDetailsFail() throws Exception {
        Bundle args = new Bundle();
        args.putLong("id", 1);
        // The details request is made while the server address is unreachable. whileDown waits for
        // the error toast, and the page must still be the top fragment afterwards.
        stub.whileDown(() -> activity.navManager.goTo(ProductDetailsFragment.class, args));
        assertTrue(activity.navManager.getLastFragment() instanceof ProductDetailsFragment);
    }

    @Test
    public void freeAttachmentDownloads() throws Exception {
        View page = open(1);
        // Tab 1 holds the attachment list, which must show exactly one attachment.
        selectTab(page, 1);
        RecyclerView list = page.findViewById(R.id.attachmentsList);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.downloadAttachBtn).performClick();
        DownloadHelper helper = DownloadHelper.instance(context);
        // The wait requires an entry for id 1 in the shared DownloadHelper, a positive fileSize
        // and completion.
        waitFor(() -> helper.get(1) != null && helper.get(1).fileSize > 0 && helper.get(1).isCompleted());
        DownloadInfo info = helper.get(1);
        // A PDF file starts with the bytes %PDF.
        assertEquals("%PDF", new String(Files.readAllBytes(info.getFile().toPath()), 0, 4));
    }
}
