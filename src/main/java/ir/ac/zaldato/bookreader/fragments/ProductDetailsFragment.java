/*
 * Shows one product's detail page. When the view is created it requests the product details from
 * the server, fills the header (title, prices, rating) and four tabs, and then works out the
 * purchase state, which decides whether the buy, download or read button is shown. setProductInfo
 * sets fields such as salePrice, fileTypeTitle, fileIdCode and fileType, and isFileExists,
 * download and read then depend on them, so those actions rely on the details response having
 * arrived first. A download writes the book under the EPUB directory in a folder named by
 * productId, saves the cover image beside it and records the product in the database. The page
 * also toggles a bookmark, shares a text link and zooms the cover image with an animation.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.activity.PdfViewerActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.TabAdapter;
import ir.ac.zaldato.bookreader.compound.IconTextView;
import ir.ac.zaldato.bookreader.dialog.AddCommentDialog;
import ir.ac.zaldato.bookreader.dialog.PayForProductDialog;
import ir.ac.zaldato.bookreader.drawable.ProductPlaceholder;
import ir.ac.zaldato.bookreader.model.DownloadedProduct;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.model.database.database;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.ac.zaldato.bookreader.tools.GlideApp;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.RoundedCornersTransformation;
import ir.ac.zaldato.bookreader.tools.Util;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.ac.zaldato.epubreader.EpubTextViewActivity;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.widget.MTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProductDetailsFragment extends BaseFragment implements WebUtil.Callback, View.OnClickListener, PayForProductDialog.PayCallBack {
    /**
     * Request codes passed to postAsync so that onSuccess and onFail can tell the details response
     * from the bookmark response.
     */
    private static final int REQUEST_DETAILS = 1;
    private static final int REQUEST_BOOKMARK = 2;
    /**
     * Values of the "FileType" field in the details response that read() knows how to open; any
     * other value opens nothing.
     */
    private static final int FILETYPE_PDF = 1;
    private static final int FILETYPE_EPUB = 6;
    /**
     * Purchase states; setProductState shows exactly one of the buy, download and read buttons for
     * each of them.
     */
    private static final int STATE_NOT_BOUGHT = 1;
    private static final int STATE_BOUGHT = 2;
    private static final int STATE_DOWNLOADED = 3;

    ImageView img;
    /**
     * Taken from the "id" argument in onCreateView; 0 if the argument is missing.
     */
    long productId;
    PersonInfo personInfo;
    /**
     * Empty until the details arrive, so the collapsed title and the download record use "" before
     * that.
     */
    String productTitle = "";
    String authorsName = "";
    /**
     * The file's "CodeID" from the details response; it becomes the attachmentId of the download
     * URL.
     */
    String fileIdCode;
    /**
     * Last known bookmark state; it selects the delete or insert call in onBookmarkBtnClicked and
     * the icon after each response.
     */
    boolean IsFavorite;
    IconTextView bookmarkBtn;
    TabLayout ctr_tabLayout;
    ViewPager ctr_viewPager;
    FloatingActionButton ctr_addComment;
    View ctr_buyBtn, ctr_downloadBtn, ctr_readBtn;
    ProgressBar progressBar;
    MTextView tvProgress;
    CollapsingToolbarLayout collapseAppBar;
    TabAdapter tabAdapter;

    TabReviews tabReviews;
    TabCommentRate tab_comments;
    TabProductProperties tab_properties;
    TabAttachments tabAttachments;
    /**
     * The user's own rating from the details response; AddCommentDialog receives it.
     */
    int userRate = 0;
    /**
     * Effective price after setProductInfo; 0 makes loadProductState treat the product as free and
     * skip the server purchase check.
     */
    long salePrice;
    String productIdCode;
    int fileType;
    /**
     * Used as the file extension of the stored book, so isFileExists and download must agree on
     * it.
     */
    String fileTypeTitle;
    /**
     * Set by the details response and read by shareTo for the product title.
     */
    private JSONObject info;
    private JSONObject file;

    /**
     * The id goes into the arguments bundle, which the fragment keeps across recreation, and
     * onCreateView reads it back.
     */
    public static ProductDetailsFragment newInstance(long id) {
        ProductDetailsFragment fragment = new ProductDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because zoomInImage looks up the enlarged image and the container
        // through it.
        view = inflater.inflate(R.layout.fragment_product_details, container, false);

        ctr_tabLayout = view.findViewById(R.id.tabLayout);
        ctr_viewPager = view.findViewById(R.id.viewPager);
        ctr_addComment = view.findViewById(R.id.addCommentBtn);
        ctr_buyBtn = view.findViewById(R.id.buyBtn);
        ctr_downloadBtn = view.findViewById(R.id.downloadBtn);
        ctr_readBtn = view.findViewById(R.id.readBtn);
        progressBar = view.findViewById(R.id.progressBar);
        tvProgress = view.findViewById(R.id.tvProgress);

        // Stays hidden until download() starts a transfer.
        progressBar.setVisibility(View.GONE);

        ctr_addComment.setOnClickListener(this);
        ctr_buyBtn.setOnClickListener(this);
        ctr_downloadBtn.setOnClickListener(this);
        ctr_readBtn.setOnClickListener(this);

        productId = getArguments().getLong("id", 0);
        personInfo = PersonInfo.load(getContext());
        img = view.findViewById(R.id.Product_Image);
        collapseAppBar = view.findViewById(R.id.details_collapseToolbar);
        MLog.d(">>> * onCreateView");


        // Cover is loaded through Glide with rounded corners, and a placeholder drawable shows
        // until the image arrives; the URL is built from productId and passed through
        // WebUtil.serverUrl.
        GlideApp.with(getContext())
                .load(WebUtil.serverUrl("https://books.example/Book/BookImage.aspx?ProductID=" + productId))
                .transform(new RoundedCornersTransformation(ScreenUtils.dpToPxInt(2.0F), 0, ScreenUtils.dpToPxInt(1.0F)))
                .placeholder(new ProductPlaceholder(getContext())).into(img);

        // productImageLarge is only assigned inside zoomInImage, so its zoom-out listener can only
        // be attached after that call.
        img.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                zoomInImage();

                productImageLarge.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        zoomOutImage();
                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        MLog.d(">>> * onViewCreated");
        // Starts the details request; the response handler writes into the tab fields that are
        // assigned below.
        loadProductDetails(productId);

        // A child fragment manager is used because the tabs are fragments nested inside this one.
        tabAdapter = new TabAdapter(getChildFragmentManager());
        tabReviews = new TabReviews();
        // Tab order matters: the comments tab is added third (index 2), which the page listener
        // below relies on.
        tabAdapter.addFragment(tabReviews, "بررسی‌ها");
        tabAttachments = new TabAttachments();
        tabAdapter.addFragment(tabAttachments, "پیوست‌ها");
        tab_comments = TabCommentRate.newInstance(productId);
        tabAdapter.addFragment(tab_comments, "نظرات");
        tab_properties = new TabProductProperties();
        tabAdapter.addFragment(tab_properties, "جزئیات");

        ctr_viewPager.setAdapter(tabAdapter);
        ctr_tabLayout.setupWithViewPager(ctr_viewPager);

        ctr_viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The add-comment button is shown only while the comments tab at index 2 is
                // selected.
                if (position != 2)
                    ctr_addComment.hide();
                else
                    ctr_addComment.show();
            }
        });

        // Opens on the last tab, which with four tabs is the properties tab at index 3.
        ctr_tabLayout.getTabAt(ctr_tabLayout.getTabCount() - 1).select();

        FontUtil.setFont(ctr_tabLayout, FontCache.get(getContext(), "fonts/IRANSansMobile_Light.ttf"));
        collapseAppBar.setCollapsedTitleTypeface(FontCache.get(getContext(), "fonts/IRANSansMobile_Light.ttf_BOLD"));
        collapseAppBar.setCollapsedTitleTextColor(getContext().getResources().getColor(R.color.colorAccent));

        final AppBarLayout appbar = (AppBarLayout) getView().findViewById(R.id.details_appBar);
        appbar.bringToFront();
        // isShow and scrollRange live in the listener and persist between offset callbacks.
        appbar.addOnOffsetChangedListener(new AppBarLayout.BaseOnOffsetChangedListener() {
            boolean isShow = true;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Keeps the tab strip positioned right under the app bar's bottom edge while it
                // scrolls.
                ctr_tabLayout.setY(appbar.getBottom());

                // The total scroll range is read on the first callback and cached after that.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // Fully collapsed when the offset equals the negative range, e.g. range 300 and
                // offset -300 sum to 0, so the product title is shown; on leaving that state the
                // title is blanked once, and isShow stops it from being set again on every
                // callback.
                if (scrollRange + verticalOffset == 0) {
                    collapseAppBar.setTitle(productTitle);
                    isShow = true;
                } else if (isShow) {
                    collapseAppBar.setTitle(" ");
                    isShow = false;
                }
            }
        });
    }

    /**
     * Returns true when back was used to close the enlarged cover, so the caller should not
     * navigate away.
     */
    public boolean onBackPressed() {
        if (productImageLarge != null && productImageLarge.getVisibility() == View.VISIBLE) {
            zoomOutImage();
            return true;
        }
        return false;
    }

    //------------------ zoomImage Methodes ---------------------------------------------------------------------
    private Animator currentAnimator;
    private int shortAnimationDuration = 500;
    ImageView productImageLarge;
    View view;
    /**
     * Filled by zoomInImage and reused by zoomOutImage, which animates back to these bounds and
     * startScale.
     */
    final Rect startBounds = new Rect();
    float startScale;

    /**
     * Animates a copy of the cover from the thumbnail's position and size to the full container.
     * Both rectangles are converted to container coordinates, and the start rectangle is widened
     * or heightened to the container's aspect ratio so one uniform scale factor can be used.
     */
    private void zoomInImage() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        productImageLarge = view.findViewById(R.id.product_image_large);
        productImageLarge.setImageDrawable(img.getDrawable());
        final Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        img.getGlobalVisibleRect(startBounds);
        view.findViewById(R.id.container).getGlobalVisibleRect(finalBounds, globalOffset);
        // Subtracting the container's global offset puts both rectangles in the same coordinates
        // as View.X and View.Y of the enlarged image.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        // Compares aspect ratios to decide which side of the start rectangle to stretch. For a
        // 1000x2000 container (0.5) and a 200x300 thumbnail (0.67), the else branch runs:
        // startScale is 200/1000 = 0.2, startHeight is 0.2*2000 = 400, deltaHeight is (400-300)/2
        // = 50, so the start rectangle grows to 200x400.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }
        // Hides the thumbnail so only the enlarged copy is visible during the zoom.
        img.setAlpha(0f);
        productImageLarge.setVisibility(View.VISIBLE);
        // Pivot at the top-left corner so scaling keeps that corner at the animated X/Y position.
        productImageLarge.setPivotX(0f);
        productImageLarge.setPivotY(0f);
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(productImageLarge, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(productImageLarge, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(productImageLarge, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(productImageLarge,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(shortAnimationDuration);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        // Stored after start so a later zoom in or out can cancel it.
        currentAnimator = set;
    }

    /**
     * Reverses the zoom to the bounds and scale saved by zoomInImage. On both end and cancel it
     * restores the thumbnail and hides the enlarged copy, so an interrupted zoom-out still leaves
     * the page consistent.
     */
    private void zoomOutImage() {
        final float startScaleFinal = startScale;
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator
                .ofFloat(productImageLarge, View.X, startBounds.left))
                .with(ObjectAnimator
                        .ofFloat(productImageLarge,
                                View.Y,startBounds.top))
                .with(ObjectAnimator
                        .ofFloat(productImageLarge,
                                View.SCALE_X, startScaleFinal))
                .with(ObjectAnimator
                        .ofFloat(productImageLarge,
                                View.SCALE_Y, startScaleFinal));
        set.setDuration(shortAnimationDuration);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                img.setAlpha(1f);
                productImageLarge.setVisibility(View.GONE);
                currentAnimator = null;
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                img.setAlpha(1f);
                productImageLarge.setVisibility(View.GONE);
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }

    /**
     * Picks the button state. A free product (salePrice 0) counts as bought without a server call;
     * otherwise IsProductBought is asked with pId, and a true answer leads to STATE_DOWNLOADED or
     * STATE_BOUGHT depending on the local file, and false leads to STATE_NOT_BOUGHT. On failure
     * only a toast is shown and the buttons are left as they are.
     */
    public void loadProductState() {
        if(salePrice == 0){
            boolean isFileExists = isFileExists();
            setProductState(isFileExists? STATE_DOWNLOADED : STATE_BOUGHT);
        } else {
            MLog.d(">>> * loadProductState");
            WebUtil.makeRequest(getContext(), "https://books.example/api/userapi.ashx?func=IsProductBought")
                    .addPostParam("pId", productId)
                    .postAsync(10, new WebUtil.Callback() {
                        @Override
                        public void onSuccess(int requestCode, WebResponse response) {
                            // A missing or unreadable result counts as not bought.
                            boolean isBought = response.getResultBoolean(false);
                            if(isBought) {
                                boolean isFileExists = isFileExists();
                                setProductState(isFileExists? STATE_DOWNLOADED : STATE_BOUGHT);
                            } else {
                                setProductState(STATE_NOT_BOUGHT);
                            }
                        }

                        @Override
                        public void onFail(int requestCode, WebResponse response) {
                            Toast.makeText(getContext(), "خطا در تشخیص وضعیت دریافت محصول", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Same path that download() writes to, e.g. productId 42 and fileTypeTitle "epub" give
     * EPUB_DIR/42/book.epub.
     */
    private boolean isFileExists() {
        String bookPath = Application.getEPUB_DIR() + "/" + productId + "/book." + fileTypeTitle;
        return new File(bookPath).exists();
    }

    /**
     * All three buttons are hidden first, so a state outside the three cases leaves none visible.
     */
    private void setProductState(int state) {
        ctr_buyBtn.setVisibility(View.GONE);
        ctr_downloadBtn.setVisibility(View.GONE);
        ctr_readBtn.setVisibility(View.GONE);
        switch (state) {
            case STATE_NOT_BOUGHT:
                ctr_buyBtn.setVisibility(View.VISIBLE);
                break;
            case STATE_BOUGHT:
                ctr_downloadBtn.setVisibility(View.VISIBLE);
                break;
            case STATE_DOWNLOADED:
                ctr_readBtn.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Aborts if the activity redirects to login. Otherwise it remembers the button for the
     * response handler, shows a spinning spinner icon, and sends the delete or insert call chosen
     * from the current IsFavorite.
     */
    public void onBookmarkBtnClicked(View view) {

        if (((MainActivity) getActivity()).goToLoginPage()) return;
        bookmarkBtn = (IconTextView) view;
        String func;
        if (IsFavorite) {
            func = "delFavProduct";
        } else {
            func = "insFavProduct";
        }

        //---------------------------------- animation -------------------------------------
        ((TextView) view).setText(R.string.icon_spinner);
        // Spins about the view's centre, one full turn per 500 ms, repeating until the response
        // handler calls clearAnimation.
        RotateAnimation rotate = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );

        rotate.setDuration(500);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        view.startAnimation(rotate);

        WebUtil.makeRequest(getContext(), "https://books.example/api/userapi.ashx")
                .addPostParam("func", func)
                .addPostParam("pid", productId)
                .postAsync(REQUEST_BOOKMARK, this);
    }

    public void onShareToBtnClicked(View view) {
        shareTo(view);
    }

    /**
     * Builds share text from the product title in guillemets, a fixed sentence, a newline and the
     * site link, then lets the user pick a target app through a chooser.
     */
    private void shareTo(View view) {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        String shareTxt = "«" + info.optString("Title")+"»";
        shareTxt += " این محصول را از نرم افزار کتاب خوان دانلود نمایید";
        shareTxt += "\n";
        shareTxt += "http://books.example";
        share.putExtra(Intent.EXTRA_TEXT, shareTxt);

        startActivity(Intent.createChooser(share, "Share link!"));
    }

    /**
     * Asks for all detail sections at once, with paging parameters that request the first five
     * items.
     */
    private void loadProductDetails(long productId) {
        MLog.d(">>> * loadProductDetails");
        WebUtil.makeRequest(getContext(), "https://books.example/api/GetProductDetails.ashx?functions=all")
                .addPostParam("PId", productId)
                .addPostParam("start", 0)
                .addPostParam("limit", 5)
                .postAsync(REQUEST_DETAILS, this);
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        if(requestCode == REQUEST_DETAILS){
            JSONObject jsonResult = response.getResultJSONObject();
            if (jsonResult != null && getView() != null) { // no view: the page was left before the answer
                JSONObject infoJo, rateJo, fileJo;
                JSONArray authors, reviews, attachments;
                // The user's rating is read from the "Rate" object before the other sections.
                userRate = (jsonResult.optJSONObject("Rate").optInt("UserRate", 0));
                infoJo = jsonResult.optJSONObject("Info");
                info = infoJo;
                authors = jsonResult.optJSONArray("Authors");
                fileJo = jsonResult.optJSONObject("File");
                file = fileJo;
                rateJo = jsonResult.optJSONObject("Rate");
                // Besides filling the header, setProductInfo starts the purchase-state lookup.
                setProductInfo(infoJo, rateJo, fileJo);

                // The comments tab receives the whole result and extracts its own part.
                tab_comments.onDataLoaded(jsonResult);

                tab_properties.setData(infoJo, authors);

                attachments = jsonResult.optJSONArray("Attachments");
                reviews = jsonResult.optJSONArray("Reviews");

                tabAttachments.setAttachmentData(attachments);

                tabReviews.setReviewData(reviews);
                tabReviews.setNavigationManager(getNavigator());

                // The bookmark button is looked up in the activity's layout, not in this
                // fragment's view.
                bookmarkBtn = (IconTextView) getActivity().findViewById(R.id.bookmarkBtn);
                // The favourite flag is compared as the string "true", so any other value or a
                // missing field means not a favourite.
                if ("true".equals(jsonResult.optString("IsFavorite"))) {
                    IsFavorite = true;
                    bookmarkBtn.setText(R.string.icon_bookmark);
                } else {
                    IsFavorite = false;
                    bookmarkBtn.setText(R.string.icon_bookmark_o);
                }
            }
        } else if (requestCode == REQUEST_BOOKMARK){
            // A result of -1, which is also the default when the result is missing, keeps the old
            // IsFavorite and shows an error toast; 1 marks the product as a favourite, and any
            // other value marks it as not one. The icon and the closing toast follow IsFavorite in
            // every case.
            bookmarkBtn.clearAnimation();

            int res = response.getResultInt(-1);
            if (res == -1) {
                MToast.show(getContext(), "خطای ثبت در پایگاه داده", Toast.LENGTH_SHORT);
            } else {
                IsFavorite = res == 1;
            }
            bookmarkBtn.setText(IsFavorite ? R.string.icon_bookmark : R.string.icon_bookmark_o);

            MToast.show(getContext(), IsFavorite ? "به لیست محصولات مورد علاقه اضافه شد"
                    : "از لیست محصولات مورد علاقه حذف شد", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Reads the product fields used elsewhere (title, authors, file type, file code), fills the
     * header views, computes the effective salePrice and then triggers loadProductState, which
     * needs salePrice and fileTypeTitle set first.
     */
    public void setProductInfo(JSONObject jo, JSONObject rateJo, JSONObject fileJo) {
        MTextView priceTv = getView().findViewById(R.id.price);
        MTextView salePriceTv = getView().findViewById(R.id.salePrice);
        MTextView productTitleTv = getView().findViewById(R.id.productTitle);
        MTextView tvAuthorsName = getView().findViewById(R.id.AuthorsName);
        AppCompatRatingBar TopRate = getView().findViewById(R.id.TopRateBarForDatails);

        productIdCode = jo.optString("IdCode");
        productTitle = jo.optString("Title");
        authorsName = jo.optString("AuthorsName");
        fileType = jo.optInt("FileType");
        fileTypeTitle = jo.optString("FileTypeTitle");
        fileIdCode = fileJo.optString("CodeID");

        productTitleTv.setText(productTitle);
        tvAuthorsName.setText(authorsName);
        // The author name is set but kept hidden.
        tvAuthorsName.setVisibility(View.GONE);
        TopRate.setRating((float) rateJo.optDouble("Average"));

        // The original price is shown struck through, and only when there is a real discount.
        priceTv.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        int price = jo.optInt("Price", 0);
        // A missing SalePrice becomes -1. For Price 50000 and SalePrice 40000, 50000 is shown
        // struck and salePrice stays 40000. If SalePrice is missing or not lower than Price, the
        // struck price is hidden and salePrice becomes Price, so Price 0 yields a free product.
        salePrice = jo.optInt("SalePrice", -1);
        if (price > salePrice && salePrice >= 0) {
            priceTv.setVisibility(View.VISIBLE);
            priceTv.setText(Util.getPriceText(price));
        } else {
            priceTv.setVisibility(View.GONE);
            salePrice = price;
        }

        salePriceTv.setText(Util.getPriceText(salePrice));

        loadProductState();
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // Responses with errorCode -3 are ignored entirely for both request types.
        if(response.errorCode==-3) return;

        // On a bookmark failure the spinner stops and the icon goes back to the unchanged
        // IsFavorite.
        if(requestCode == REQUEST_BOOKMARK) {
            bookmarkBtn.clearAnimation();
            bookmarkBtn.setText(IsFavorite ? R.string.icon_bookmark : R.string.icon_bookmark_o);
            MToast.show(getContext(), "", Toast.LENGTH_SHORT);
        }
    }

//=========================== Events ==============================
    @Override
    public void onClick(View v) {
        // Each of the four actions first calls goToLoginPage, and a true result cancels the
        // action.
        switch (v.getId()) {
            case R.id.addCommentBtn:
                if (((MainActivity) getActivity()).goToLoginPage()) return;
                addComment();
                break;
            case R.id.buyBtn:
                if (((MainActivity) getActivity()).goToLoginPage()) return;
                buy();
                break;
            case R.id.downloadBtn:
                if (((MainActivity) getActivity()).goToLoginPage()) return;
                download();
                break;
            case R.id.readBtn:
                if (((MainActivity) getActivity()).goToLoginPage()) return;
                read();
                break;
        }
    }

    /**
     * The dialog gets the product id and the user's existing rating.
     */
    private void addComment() {
        AddCommentDialog dialog = new AddCommentDialog(getContext());
        dialog.prdId = productId;
        dialog.userRate = userRate;
        dialog.show();
    }

    /**
     * Payment uses the effective salePrice, and a successful payment calls back into
     * onPaidSuccessfull on this fragment.
     */
    private void buy() {
        PayForProductDialog payDialog = new PayForProductDialog(getContext(), productId, salePrice);
        payDialog.setPayCallBackListener(this);
        payDialog.navigator = getNavigator();
        payDialog.show();
    }

    /**
     * Downloads the book from a URL carrying fileIdCode and the user's token to the same path
     * isFileExists checks. The download button is hidden and progress is shown while the transfer
     * runs. On completion the read button appears, the cover is saved and the product is recorded;
     * on failure the download button returns. A new ThinDownloadManager is created for each call.
     */
    private void download() {
        MLog.d(">>> * download");

        Uri downloadUri = Uri.parse(WebUtil.serverUrl("https://books.example/book/DownloadPage.aspx?attachmentId=" + fileIdCode +"&token="+ personInfo.token));
        MLog.d(">>> download attachmentId: " + fileIdCode);

        Uri destinationUri = Uri.parse(Application.getEPUB_DIR() + "/" + productId + "/book." + fileTypeTitle);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        tvProgress.setText("");
        ctr_downloadBtn.setVisibility(View.GONE);

        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .setRetryPolicy(new DefaultRetryPolicy())
                .setDestinationURI(destinationUri).setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        progressBar.setVisibility(View.GONE);
                        ctr_readBtn.setVisibility(View.VISIBLE);

                        saveImage();
                        logDownload();
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                        Toast.makeText(getContext(), "متاسفانه دانلود فایل با مشکل مواجه شد", Toast.LENGTH_LONG).show();
                        progressBar.setProgress(0);
                        progressBar.setVisibility(View.GONE);
                        ctr_downloadBtn.setVisibility(View.VISIBLE);
                        MLog.e(">>> error (code " + errorCode + "): " + errorMessage);
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                        // progress is a percentage, which fits the progress bar's maximum of 100;
                        // the text shows the bytes received so far.
                        progressBar.setProgress(progress);
                        tvProgress.setText(Util.getHumanReadableSize(downloadedBytes));
                    }

                    @Override
                    public void onDownloadFileSize(DownloadRequest downloadRequest, long totalBytes) {

                    }
                });

        ThinDownloadManager thinDownloadManager = new ThinDownloadManager();
        thinDownloadManager.add(downloadRequest);
    }

    /**
     * Updates the stored record for this productId if one exists, otherwise creates and inserts a
     * new one; an id above 0 marks a record that is already stored.
     */
    private void logDownload() {
        database db = database.getInstance(Application.getContext());
        DownloadedProduct downloadedProduct = db.downloadedProduct.getByProductId(productId);
        if (downloadedProduct == null) downloadedProduct = new DownloadedProduct(db);
        downloadedProduct.setProductId(productId);
        downloadedProduct.setTitle(productTitle);
        downloadedProduct.setAuthorsName(authorsName);
        downloadedProduct.setFileTypeTitle(fileTypeTitle);

        if (downloadedProduct.getId() > 0) {
            downloadedProduct.update(downloadedProduct);
        } else {
            downloadedProduct.insert();
        }
    }

    /**
     * Writes the cover as cover.png in the product's folder, taking the bitmap from the
     * ImageView's drawing cache. File.mkdir creates only the last folder level, and errors are
     * printed, not rethrown.
     */
    private void saveImage() {
        try {
            img.buildDrawingCache();
            Bitmap bitmap = img.getDrawingCache();

            File dir = new File(Application.getEPUB_DIR() + "/" + productId);
            dir.mkdir();
            File imgFile = new  File(dir, "cover.png");
            OutputStream outputStream = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses with a toast if the book file is gone. Otherwise it opens the PDF or EPUB viewer by
     * fileType, passing productId as a string and the user id as extras; other file types open
     * nothing.
     */
    private void read() {
        if(!isFileExists()) {
            Toast.makeText(getContext(), "فایل حذف شده است!", Toast.LENGTH_LONG).show();
            return;
        }

        switch (fileType) {
            case FILETYPE_PDF:
                Intent intentPdf = new Intent(getContext(), PdfViewerActivity.class);
                intentPdf.putExtra(" com.github.barteksc.pdfviewer.activity.BOOKNAME", "" + productId);
                intentPdf.putExtra(" com.github.barteksc.pdfviewer.activity.USERID", personInfo.userId);
                startActivityForResult(intentPdf, 2);
                break;
            case FILETYPE_EPUB:
                Intent intentEpub = new Intent(getContext(), EpubTextViewActivity.class);
                intentEpub.putExtra("ir.ac.zaldato.epubreader.BOOKNAME", "" + productId);
                intentEpub.putExtra("ir.ac.zaldato.epubreader.USERID", personInfo.userId);
                startActivityForResult(intentEpub, 1);
                break;

        }
    }

    @Override
    public void onAgainDisplayed() {
        MLog.d("onAgainDisplayed!");
    }

    /**
     * After a payment the state is recomputed from the local file alone, without asking the server
     * again.
     */
    @Override
    public void onPaidSuccessfull() {
        boolean isFileExists = isFileExists();
        setProductState(isFileExists? STATE_DOWNLOADED : STATE_BOUGHT);
    }

    /**
     * Reloads the user and reruns onViewCreated, which requests the details again and rebuilds the
     * tab adapter; onViewCreated uses getView() rather than its parameters, so passing null works.
     */
    @Override
    public void onUserLoggedIn() {
        personInfo = PersonInfo.load(getContext());
        onViewCreated(null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests garbage collection whenever any started activity returns, including the book
        // viewers.
        Runtime.getRuntime().gc();
    }
}
