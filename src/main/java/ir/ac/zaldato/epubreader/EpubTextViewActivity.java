/*
 * Shows an EPUB book one page at a time in a selectable text view, with swipe paging, search,
 * highlights, a table of contents, jumping to a typed page number and image zoom. onCreate builds
 * the EpubInfo. onResume restores the saved position and calls setHtml, which draws the current
 * page and starts background pagination of every chapter; onPaginationComplete redraws once the
 * current chapter and both its neighbours are paged. Page changes go through drawPage, which reads
 * currentPage and epubInfo.chapterIndex; callers first copy the old values into lastPageIndex and
 * lastChapterIndex so the preview card slides the right way. Search results and highlights are
 * stored per chapter and mapped to pages through each chapter's page start offsets.
 */
package ir.ac.zaldato.epubreader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import ir.ac.zaldato.epubreader.fragment.HighlightListDialog;
import ir.ac.zaldato.epubreader.fragment.PreferencesDialog;
import ir.ac.zaldato.epubreader.fragment.SearchResultDialog;
import ir.ac.zaldato.epubreader.fragment.TableOfContentDialog;
import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.listener.EpubPageListener;
import ir.ac.zaldato.epubreader.listener.HighlightListItemClickedListener;
import ir.ac.zaldato.epubreader.listener.HighlightListener;
import ir.ac.zaldato.epubreader.listener.IPaginationComplete;
import ir.ac.zaldato.epubreader.listener.MyAnimatorListener;
import ir.ac.zaldato.epubreader.listener.ResultItemClickedListener;
import ir.ac.zaldato.epubreader.listener.TableOfContentItemClickedListener;
import ir.ac.zaldato.epubreader.model.AppUtils;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.ac.zaldato.epubreader.search.ChapterSearchCallback;
import ir.ac.zaldato.epubreader.search.ChapterSearchEngine;
import ir.ac.zaldato.epubreader.search.SearchPageResult;
import ir.ac.zaldato.epubreader.tools.Chapter;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.ac.zaldato.epubreader.tools.Setting;
import ir.ac.zaldato.epubreader.widget.CustomEditText;
import ir.ac.zaldato.epubreader.widget.SelectableTextView.SelectableTextView;
import ir.ac.zaldato.epubreader.widget.SimpleProgressView;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.TextUtils;
import ir.misalia.tools.widget.MTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of the text view, the pagination code, the search engine and
 * the dialogs, so each of them calls back into this one activity, which owns the reading position.
 */
public class EpubTextViewActivity extends Activity implements View.OnTouchListener,
        IPaginationComplete, EpubPageListener, ChapterSearchCallback, View.OnClickListener,
        ResultItemClickedListener, PreferencesDialog.PreferenceCommandListener, HighlightListener,
        HighlightListItemClickedListener, TableOfContentItemClickedListener {

    /**
     * Intent extra keys: the book name is passed to EpubInfo, and the user id is read as a long
     * that defaults to 0 when absent.
     */
    public static final String EXTRA_BOOKNAME = "ir.ac.zaldato.epubreader.BOOKNAME";
    public static final String EXTRA_USERID = "ir.ac.zaldato.epubreader.USERID";
    private Handler uiHandler = new Handler();
    private SelectableTextView tv;
    /**
     * Zero-based page index inside the current chapter; together with epubInfo.chapterIndex it is
     * the whole reading position.
     */
    int currentPage = 0;
    /**
     * Position held just before the latest page move, used by animatePreviewTextView to pick the
     * slide direction and by onTouch to tell whether a swipe actually changed the page.
     */
    int lastPageIndex = 0;
    int lastChapterIndex = 0;
    private MTextView tvPageNumber;
    private TextView tvPageNumberPreview;
    private TextView tvPreview;
    private MTextView tvloadingView;
    public EpubInfo epubInfo;
    private FrameLayout cardViewPreview;
    private TextView tvHeaderTitlePreview;
    public EpubConfig config;
    String keyword;
    /**
     * Swipe state: preX is the finger x at ACTION_DOWN, diffX is the current horizontal
     * displacement from it, and lastDiffX keeps the last non-zero displacement so a change of sign
     * marks a reversed drag.
     */
    float preX;
    float diffX;
    float lastDiffX;
    float tvPreviewX;
    /**
     * One entry per page with matches, gathered from every chapter's search; currentSearchIndex
     * indexes this list and -1 means no result is selected.
     */
    List<SearchPageResult> searchPageResult = new ArrayList<>();
    int currentSearchIndex = -1;
    int sumOfResultsCount = 0;
    private SearchView ctr_searchView;
    TextView ctr_progressTv, ctr_headerTitle, ctr_searchNavText;
    View ctr_progressView, ctr_searchNavView, ctr_prefBtn, btnTableOfContent, btnHighlights;
    SimpleProgressView ctr_progressBar;
    Button ctr_searchNavNext, ctr_searchNavPre, ctr_searchNavResults;
    private CustomEditText etPageNumber;
    private View ctr_topBar;
    Setting setting;
    /**
     * Duration in milliseconds for the image zoom in and zoom out animators.
     */
    private int shortAnimationDuration = 500;
    /**
     * Zoom state shared by zoomInBookImage and zoomOutImage: the on-screen rectangle the image
     * grows from, the running animator so a new one can cancel it, the drawable's original bounds
     * to put back, and the scale matching the start rectangle.
     */
    Rect startBounds = new Rect();
    private Animator currentAnimator;
    ImageView bookImageLarge;
    Drawable bookDrawable;
    Rect drawableBounds;
    float startScale;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be looked up in initViews before setConfigs, which sets fonts and colours on
        // them.
        setContentView(R.layout.epub_textview_viewer);
        AppUtils.init(this);
        config = new EpubConfig();

        initViews();
        initSearchView();
        setConfigs(config);

        Intent intent = getIntent();
        String epubName = intent.getStringExtra(EXTRA_BOOKNAME);
        // A missing user id becomes 0.
        long userId = intent.getLongExtra(EXTRA_USERID, 0);

        // EpubInfo throws IllegalStateException when the book cannot be read; a toast is shown and
        // the activity finishes before any listener that reads epubInfo is attached.
        try {
            epubInfo = new EpubInfo(epubName, userId, config);
        } catch (IllegalStateException e) {
            Toast.makeText(this, "فایل کتاب قابل خواندن نیست", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // The touch listener is attached only once epubInfo exists, because onTouch reads
        // epubInfo.chapterIndex and the text direction.
        tv.setOnTouchListener(this);
        ctr_headerTitle.setText(epubInfo.book.getTitle());
    }

    /**
     * Draws first, which shows the loading view while the current chapter is not yet paged, then
     * queues pagination of every chapter without cancelling work already running;
     * onPaginationComplete does the real draw later.
     */
    public void setHtml(EpubInfo epubInfo) {
        this.epubInfo = epubInfo;
        drawPage();
        paginateAllChapters(false);
    }

    /**
     * Chapter-relative index of the first character of the page to restore after repagination; -1
     * means use currentPage as it is.
     */
    private int pageFirstCharacterIndex = -1;

    /**
     * Sets the current page into the main TextView and slides the previous page out in the preview.
     */
    private void drawPage() {
        // Until the current chapter is paged there is no page text, so the loading view is shown
        // and the method stops; onPaginationComplete calls drawPage again later.
        Chapter chapter = getCurrentChapter();
        if (!chapter.isPaginatingFinished()) {
            displayLoading();
            return;
        }
        // Finds the page that holds the saved character: the first page whose start offset is past
        // it, minus one. With offsets [0, 1200, 2500] and index 1800 the loop stops at i = 2 and
        // picks page 1; an index past the last offset falls back to the last page. The index is
        // then cleared so later draws keep currentPage.
        if (pageFirstCharacterIndex > -1) {
            currentPage = chapter.getPageLengthOffsets().size() - 1;
            for (int i = 0; i < chapter.getPageLengthOffsets().size(); i++) {
                if (pageFirstCharacterIndex < chapter.getPageLengthOffsets().get(i)) {
                    currentPage = i - 1;
                    break;
                }
            }
            clearPageFirstCharacterIndex();
        }
        // Page texts are reused Spannable objects, so spans set here stay on the page until the
        // next draw of that page removes them.
        Spannable pageText = (Spannable) chapter.getPages().get(currentPage);
        try {
            // remove all old HighlightSpan
            for (HighlightSpan hs : pageText.getSpans(0, pageText.length(), HighlightSpan.class)) {
                pageText.removeSpan(hs);
            }
            // select HighlightSpans to display
            if (chapter.getHighlights() != null) {
                // Highlight positions are chapter-relative, so each one is clipped to the page
                // range and shifted by the page start. A page at offset 1200 with 1300 characters
                // covers 1200..2500; a highlight 1150..1250 starts before and ends inside, so the
                // span is set on 0..50. pageStartIndex minus pageLengthOffset is always 0.
                int pageLengthOffset = chapter.getPageLengthOffsets().get(currentPage);
                int pageStartIndex = pageLengthOffset;
                int pageEndIndex = pageLengthOffset + pageText.length();
                for (Highlight highlight : chapter.getHighlights()) {
                    // completely inside
                    if (highlight.getStart() >= pageStartIndex && highlight.getEnd() <= pageEndIndex) {
                        pageText.setSpan(highlight.getHighlightSpan(), highlight.getStart() - pageLengthOffset, highlight.getEnd() - pageLengthOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // start before and end inside
                    else if (highlight.getStart() < pageStartIndex && highlight.getEnd() > pageStartIndex && highlight.getEnd() <= pageEndIndex) {
                        pageText.setSpan(highlight.getHighlightSpan(), pageStartIndex - pageLengthOffset, highlight.getEnd() - pageLengthOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // start inside and end after
                    else if (highlight.getStart() >= pageStartIndex && highlight.getStart() < pageEndIndex && highlight.getEnd() > pageEndIndex) {
                        pageText.setSpan(highlight.getHighlightSpan(), highlight.getStart() - pageLengthOffset, pageEndIndex - pageLengthOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // start before and end after
                    else if (highlight.getStart() < pageStartIndex && highlight.getEnd() > pageEndIndex) {
                        pageText.setSpan(highlight.getHighlightSpan(), pageStartIndex - pageLengthOffset, pageEndIndex - pageLengthOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        // When no drag is showing the preview card, the outgoing page, title and page number are
        // copied into it and slid away; during a drag onTouch has already made the card visible,
        // so no slide starts here.
        if (cardViewPreview.getVisibility() != View.VISIBLE) {
            tvPreview.setText(tv.getText());
            tvHeaderTitlePreview.setText(ctr_headerTitle.getText());
            tvPageNumberPreview.setText(tvPageNumber.getText());
            cardViewPreview.setVisibility(View.VISIBLE);
            animatePreviewTextView();
        }

        // The new page text is set only after the old text was copied into the preview.
        tv.setText(pageText, TextView.BufferType.SPANNABLE);
        displayPageNumber();
        // The top bar is hidden on every page change unless a search keyword is active, which
        // keeps the search navigation reachable.
        if (!highlightSearchKeyword()) {
            hideTopBar();
        }
    }

    private void animatePreviewTextView() {
        // The move counts as forward when the chapter grew, or the chapter is the same and the
        // page grew. In a right-to-left book a forward move slides the preview by its own full
        // width to the right, otherwise to the left.
        boolean next = epubInfo.chapterIndex > lastChapterIndex || (epubInfo.chapterIndex == lastChapterIndex && currentPage > lastPageIndex);
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, (epubInfo.getDirection().equals("rtl") ? next : !next) ? 1.0f : -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(200);
        cardViewPreview.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // While the slide runs, onTouch ignores all input, so a new drag cannot start on a
                // half-moved card.
                pageIsAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the slide ends the card is hidden and its x is reset, ready for the next
                // drag or slide.
                cardViewPreview.setVisibility(View.GONE);
                cardViewPreview.setX(0);
                pageIsAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Adds yellow background spans for every match stored for this chapter and page; start and end
     * indices are page-relative. It returns true whenever a keyword is set, even if this page has
     * no match, so drawPage keeps the top bar open during a search.
     */
    private boolean highlightSearchKeyword() {
        if (keyword != null && !keyword.equals("")) {
            for (SearchPageResult item : searchPageResult) {
                if (item.getSectionIndex() == getCurrentChapter().getIndex() && item.getPageNumber() == currentPage) {
                    for (int i = 0; i < item.getCount(); i++) {
                        ((Spannable) tv.getText()).setSpan(new BackgroundColorSpan(getResources().getColor(R.color.highlight_yellow)),
                                item.getStartIndices().get(i), item.getEndIndices().get(i), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Set when a drag began while the selection popup or cursor was showing; the next ACTION_UP
     * only hides them and turns no page.
     */
    boolean shouldHidePopupOrCursor;
    boolean pageIsAnimating = false;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // While the page-number editor is open, every touch on the page is consumed and a finger
        // lift closes the editor.
        if (etPageNumber.getVisibility() == View.VISIBLE) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                ExitPageNumberEditor();
            return true;
        }

        if (pageIsAnimating) {
            return true;
        }

        // The position at touch-down is saved, so a swipe that is too short or that reverses can
        // be rolled back to it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            preX = event.getX();
            lastDiffX = 0;
            tvPreviewX = tvPreview.getX();
            tmpCurrentPage = currentPage;
            tmpLastPageIndex = lastPageIndex;
            tmpChapterIndex = epubInfo.chapterIndex;
        }

        // On finger lift a pending highlight start is cancelled first, so a swipe does not also
        // begin a text selection.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tv.cancelHighlightHandler();
            if (shouldHidePopupOrCursor) {
                tv.hidePopupOrCursor();
                shouldHidePopupOrCursor = false;
                return true;
            }

            // A drag of at least 100 px that really changed the page is committed by sliding the
            // preview away. Otherwise the saved position is restored and redrawn while the card is
            // still visible, so drawPage starts no slide, and the card is then reset and hidden.
            if (cardViewPreview.getVisibility() == View.VISIBLE) {
                if (!(Math.abs(diffX) < 100) && (epubInfo.chapterIndex != lastChapterIndex || currentPage != lastPageIndex)) {
                    animatePreviewTextView();
                    return true;
                }
                currentPage = tmpCurrentPage;
                lastPageIndex = tmpLastPageIndex;
                epubInfo.chapterIndex = tmpChapterIndex;
                drawPage();
                cardViewPreview.setX(0);
                cardViewPreview.setVisibility(View.GONE);
                return false;
            }
        }
        // Moves under 20 px are passed on to the text view's own handling, so taps and long
        // presses still work; once the preview card is visible every move counts as a drag.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            diffX = event.getX() - preX;
            if (Math.abs(diffX) < 20 && cardViewPreview.getVisibility() != View.VISIBLE) {
                return false;
            }
            tv.cancelHighlightHandler();
            if (tv.isPopupOrCursorShowing()) {
                shouldHidePopupOrCursor = true;
                return true;
            }
            // A page is turned when the drag starts and again each time it reverses (lastDiffX and
            // diffX with opposite signs). On a reversal the saved position is restored first, so a
            // drag turns at most one page from where it began. The card is made visible before
            // nextPage or prePage, so their drawPage call starts no slide.
            if (cardViewPreview.getVisibility() != View.VISIBLE || lastDiffX * diffX < 0) {
                if (cardViewPreview.getVisibility() != View.VISIBLE) {
                    tvPreview.setText(tv.getText());
                    cardViewPreview.setVisibility(View.VISIBLE);
                    tvPageNumberPreview.setText(tvPageNumber.getText());
                    tvHeaderTitlePreview.setText(ctr_headerTitle.getText());
                }
                if (lastDiffX * diffX < 0) {
                    currentPage = tmpCurrentPage;
                    lastPageIndex = tmpLastPageIndex;
                    epubInfo.chapterIndex = tmpChapterIndex;
                }
                // A finger moving right turns to the next page in a right-to-left book and to the
                // previous page otherwise; a finger moving left does the reverse.
                if (diffX > 0) {
                    if (epubInfo.getDirection().equals("rtl")) {
                        nextPage();
                    } else {
                        prePage();
                    }
                } else if (diffX < 0) {
                    if (epubInfo.getDirection().equals("rtl")) {
                        prePage();
                    } else {
                        nextPage();
                    }
                }
            }
            if (diffX != 0) {
                lastDiffX = diffX;
            }
            // When the page did not change, at the first or last page of the book, the card is not
            // moved, so nothing moves under the finger.
            if (epubInfo.chapterIndex == lastChapterIndex && currentPage == lastPageIndex) {
                return true;
            }
            cardViewPreview.setTranslationX(diffX);
            return true;
        }
        // Touch-down, and finger lifts with no preview card, go to the text view's own touch
        // handling for selection and highlighting.
        return tv.onMyTouchEvent(event);
    }

    /**
     * Saves the old position for the slide direction, then steps back one page, or to the last
     * page of the previous chapter when at page 0. At the first page of the book nothing is drawn.
     * It returns false in every case.
     */
    @Override
    public boolean prePage() {
        lastChapterIndex = epubInfo.chapterIndex;
        lastPageIndex = currentPage;
        if (currentPage <= 0) {
            if (!epubInfo.hasPreviousChapter()) {
                return false;
            }
            epubInfo.decreaseChapterIndex();
            try {
                // getPageCount may throw InterruptedException; if it does, currentPage stays at
                // its old value before the draw.
                currentPage = getCurrentChapter().getPageCount() - 1;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            drawPage();
            return false;
        }
        currentPage--;
        drawPage();
        return false;
    }

    @Override
    public boolean nextPage() {
        lastChapterIndex = epubInfo.chapterIndex;
        lastPageIndex = currentPage;
        if (currentPage >= getCurrentChapter().getPages().size() - 1) {
            if (!epubInfo.hasNextChapter()) {
                return false;
            }
            epubInfo.increaseChapterIndex();
            currentPage = 0;
            drawPage();
            return false;
        }
        currentPage++;
        drawPage();
        return false;
    }

    @Override
    public EpubInfo getEpubInfo() {
        return epubInfo;
    }

    private Chapter getCurrentChapter() {
        return epubInfo.getCurrentChapter();
    }

    /**
     * Starts async pagination of every chapter once each, beginning with the chapter after the
     * current one and walking backwards with wrap-around. With 5 chapters and current index 2 the
     * order is 3, 2, 1, 0, 4; when the current chapter is the last one, j is pulled back to it,
     * giving 4, 3, 2, 1, 0. With forcePaginating, each running pagination task is cancelled and
     * its flags reset, so the chapter is paged again with new settings.
     */
    private void paginateAllChapters(boolean forcePaginating) {
        // start from the next chapter and go backward, wrapping around
        int j = getCurrentChapter().getIndex() + 1;
        if (j >= epubInfo.chapters.length)
            j--;
        for (int i = 0; i < epubInfo.chapters.length; i++) {
            Chapter chapter = epubInfo.getChapter(j);
            if (forcePaginating) {
                chapter.getPaginationThread().cancel(true);
                chapter.setPaginatingStarted(false);
                chapter.setPaginatingFinished(false);
            }
            chapter.paginateAsync(tv, this);
            if (--j < 0)
                j = epubInfo.chapters.length - 1;
        }
    }

    @Override
    public void onPaginationComplete(Chapter chapter) {
        MLog.d(">>> complete(" + chapter.getIndex() + ")");
        int chapterIndex = chapter.getIndex();
        int currentChapterIndex = getCurrentChapter().getIndex();
        if (chapterIndex >= currentChapterIndex - 1 && chapterIndex <= currentChapterIndex + 1
                && getCurrentChapter().isPaginatingFinished()) {
            if (epubInfo.isChapterPaginated(currentChapterIndex - 1) && epubInfo.isChapterPaginated(currentChapterIndex + 1)) {
                hideLoading();
                drawPage();
            }
        }
        displayPageNumber();

        // A chapter whose search was paused, waiting for its pages, is searched again now with the
        // same engine options that findInBook uses.
        if (chapter.isSearchPaused()) {
            ChapterSearchEngine searchEngine = new ChapterSearchEngine(chapter);
            searchEngine.ignoreHamza = true;
            searchEngine.fixKafYa = true;
            searchEngine.searchAsync(keyword, this);
        }
    }

    private void displayLoading() {
        tv.setText("");
        tvloadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        tvloadingView.setVisibility(View.GONE);
    }

    /**
     * Book-wide 1-based page number: the page counts of all earlier chapters plus currentPage + 1.
     * With earlier chapters of 10 and 12 pages and currentPage 3 the result is 26. It returns 0 as
     * soon as any earlier chapter is not yet paged.
     */
    public int getRealPageNumber() {
        int chapterIndex = getCurrentChapter().getIndex();
        int count = 0;
        for (int i = 0; i < chapterIndex; i++) {
            try {
                Chapter chapter = epubInfo.getChapter(i);
                if (!chapter.isPaginatingFinished()) {
                    return 0;
                }
                count += chapter.getPageCount();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return count + currentPage + 1;
    }

    /**
     * Shows the page number, followed by the book total when the total is known, with all digits
     * turned into Persian numerals; nothing changes while earlier chapters are still being paged.
     */
    public void displayPageNumber() {
        int realPageNumber = getRealPageNumber();
        if (realPageNumber <= 0) {
            // still paginating
            return;
        }
        String numbering = "" + realPageNumber;
        int totalPageCount = epubInfo.getPageCount();
        if (totalPageCount > 0) {
            numbering += " از " + totalPageCount;
        }
        tvPageNumber.setText(TextUtils.toPersianNumeric(numbering));
    }

    /**
     * Time of the first back press; a second press within 2000 ms leaves the reader.
     */
    long lastBackPressTime = 0;
    boolean withinSearch = false;

    /**
     * Back closes the first open layer in this order: zoomed image, search field, page-number
     * editor. Only then does the two-press exit apply, and it cancels every chapter's pagination
     * and search tasks and recycles their bitmaps before finishing.
     */
    @Override
    public void onBackPressed() {
        if (bookImageLarge != null && bookImageLarge.getVisibility() == View.VISIBLE)
            zoomOutImage();
        else if (!ctr_searchView.isIconified())
            ctr_searchView.setIconified(true);
        else if (etPageNumber.getVisibility() == View.VISIBLE)
            ExitPageNumberEditor();
        else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, "برای خروج دوباره کلید بازگشت را بزنید", Toast.LENGTH_SHORT).show();
        } else {
            for (Chapter chapter : epubInfo.chapters) {
                chapter.getPaginationThread().cancel(true);
                chapter.setPaginationThread(null);
                if (chapter.getSearchThread() != null) {
                    chapter.getSearchThread().cancel(true);
                    chapter.setSearchThread(null);
                }
                chapter.recycleBitmaps();
            }
            finish();
        }
    }

    @Override
    public void toggleTopBar() {
        final boolean isVisible = ctr_topBar.getVisibility() == View.VISIBLE;
        ctr_topBar.setTranslationY(isVisible ? 0 : -ctr_topBar.getHeight());
        ctr_topBar.setVisibility(View.VISIBLE);
        ctr_topBar
                .animate()
                .translationY(isVisible ? -ctr_topBar.getHeight() : 0)
                .setDuration(200)
                .setListener(
                        new MyAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                ctr_topBar.setVisibility(
                                        isVisible ? View.GONE : View.VISIBLE);
                            }
                        });
    }

    @Override
    public void hideTopBar() {
        if (ctr_topBar.getVisibility() == View.VISIBLE) {
            toggleTopBar();
        }
    }

    /**
     * Looks up every view, sets fonts and wires the click, editor and text listeners; it runs
     * before setConfigs and before any page is drawn.
     */
    private void initViews() {
        tv = findViewById(R.id.epubTextview);
        tv.setEpubPageListener(this);
        tv.setHighlightListener(this);
        tvPreview = findViewById(R.id.previewTextview);
        cardViewPreview = findViewById(R.id.previewCardView);
        tvHeaderTitlePreview = findViewById(R.id.previewHeaderTitle);
        tvPageNumberPreview = findViewById(R.id.previewPageNumber);
        tvloadingView = findViewById(R.id.epubPageLoading);
        tvPageNumber = findViewById(R.id.epub_pageNumber);
        etPageNumber = findViewById(R.id.etPageNumber);
        Typeface font = FontCache.get(this, FontCache.getFontAddress("iranyekan"));
        etPageNumber.setTypeface(font);
        ctr_prefBtn = findViewById(R.id.epubview_pref_btn);
        ctr_prefBtn.setOnClickListener(this);
        btnHighlights = findViewById(R.id.btnHighlights);
        btnHighlights.setOnClickListener(this);
        btnTableOfContent = findViewById(R.id.btnTableOfContent);
        btnTableOfContent.setOnClickListener(this);
        ctr_topBar = findViewById(R.id.epubview_topbar);
        ctr_searchView = findViewById(R.id.epub_searchView);
        ctr_progressTv = findViewById(R.id.epub_searchProgressTv);
        ctr_progressView = findViewById(R.id.epub_searchProgressView);
        ctr_progressBar = findViewById(R.id.epub_searchProgressBar);
        ctr_searchNavText = findViewById(R.id.searchNav_text);
        ctr_searchNavNext = findViewById(R.id.searchNav_next);
        ctr_searchNavPre = findViewById(R.id.searchNav_pre);
        ctr_searchNavView = findViewById(R.id.searchNavigationView);
        ctr_searchNavResults = findViewById(R.id.searchNav_result);
        font = FontCache.Default(this);
        ctr_searchNavPre.setTypeface(font);
        ctr_searchNavNext.setTypeface(font);
        ctr_searchNavText.setTypeface(font);
        ctr_searchNavResults.setTypeface(font);
        ctr_searchNavNext.setOnClickListener(this);
        ctr_searchNavPre.setOnClickListener(this);
        ctr_searchNavResults.setOnClickListener(this);

        ctr_headerTitle = findViewById(R.id.epub_headerTitle);

        // A tap on the page number first only closes an open selection popup or cursor. Otherwise
        // it swaps the label for the editor, fills it with the current book-wide page number and
        // opens the soft keyboard.
        tvPageNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (tv.isPopupOrCursorShowing()) {
                    tv.hidePopupOrCursor();
                    return;
                }

                tvPageNumber.setVisibility(View.GONE);
                etPageNumber.setVisibility(View.VISIBLE);
                etPageNumber.setText(TextUtils.toPersianNumeric("" + getRealPageNumber()));
                etPageNumber.requestFocus();
                etPageNumber.setSelection(etPageNumber.getText().length());
                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.showSoftInput(etPageNumber, 0);
            }
        });

        etPageNumber.setVisibility(View.GONE);
        // On the Go action the typed 1-based number is made 0-based and checked against the book
        // total, then turned into a chapter and page by subtracting chapter page counts.
        // Integer.parseInt reads any Unicode decimal digits, so the Persian digits from the
        // watcher parse. With chapters of 10, 12 and 8 pages, entering 15 gives 14, then 4 after
        // skipping the first chapter, so chapter 1 page 4 is shown.
        etPageNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    String pageNumberStr = etPageNumber.getText().toString();
                    if (pageNumberStr.isEmpty()) {
                        Toast.makeText(EpubTextViewActivity.this, "شماره صفحه نامعتبر است", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    int pageNumber = -1;
                    try {
                        // Text that does not parse leaves pageNumber at -1, which the range check
                        // below rejects.
                        pageNumber = Integer.parseInt(pageNumberStr) - 1;
                    } catch (Exception ignored) {

                    }
                    if (pageNumber < 0 || pageNumber >= epubInfo.getPageCount()) {
                        Toast.makeText(EpubTextViewActivity.this, "شماره صفحه نامعتبر است", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    int chapterIndex = 0;
                    for (Chapter chapter : epubInfo.chapters) {
                        try {
                            if (pageNumber < chapter.getPageCount())
                                break;
                            else {
                                chapterIndex++;
                                pageNumber -= chapter.getPageCount();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    lastChapterIndex = epubInfo.chapterIndex;
                    lastPageIndex = currentPage;
                    epubInfo.chapterIndex = chapterIndex;
                    currentPage = pageNumber;
                    drawPage();
                    ExitPageNumberEditor();
                    return true;
                }
                return false;
            }
        });

        // Turns every edit into Persian digits. The ignore flag stops the setText call inside
        // afterTextChanged from running the watcher again, which would loop forever. cursorIndex,
        // start + after, is the end of the inserted text, and it is put back after the rewrite.
        etPageNumber.addTextChangedListener(new TextWatcher() {
            boolean ignore = false;
            int cursorIndex;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (ignore)
                    return;
                cursorIndex = start + after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ignore)
                    return;
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (ignore)
                    return;
                ignore = true;
                String text = TextUtils.toPersianNumeric(s.toString());
                etPageNumber.setText(text);
                etPageNumber.setSelection(cursorIndex);
                ignore = false;
            }
        });

        bookImageLarge = findViewById(R.id.book_image_large);
        // A tap on the enlarged image zooms it back into the page.
        bookImageLarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOutImage();
            }
        });
    }

    /**
     * Closes the page-number editor: drops focus, hides the soft keyboard and shows the label
     * again.
     */
    private void ExitPageNumberEditor() {
        etPageNumber.clearFocus();
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(etPageNumber.getWindowToken(), 0);
        tvPageNumber.setVisibility(View.VISIBLE);
        etPageNumber.setVisibility(View.GONE);
    }

    /**
     * Changes SearchView's inner views through their AppCompat ids, and each is checked for null
     * before use. An empty query ends the search, and closing the view does the same.
     */
    private void initSearchView() {

        LinearLayout searchBar = ctr_searchView
                .findViewById(androidx.appcompat.R.id.search_bar);
        LinearLayout searchFrame = ctr_searchView
                .findViewById(androidx.appcompat.R.id.search_edit_frame);
        if (searchFrame != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) searchFrame.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            searchFrame.setLayoutParams(lp);
        }
        TextView tv =
                ctr_searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (tv != null) {
            tv.setTypeface(FontCache.get(this, "fonts/IRANSansMobile_Light.ttf"));
            tv.setPadding(ScreenUtils.dpToPxInt(100), tv.getPaddingTop(),
                    tv.getPaddingRight(),
                    tv.getPaddingBottom());
        }
        if (searchBar != null) {
            searchBar.setLayoutTransition(new LayoutTransition());
        }
        ctr_searchView
                .setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        startSearch(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        if (newText.isEmpty())
                            endSearch();
                        return false;
                    }
                });
        ctr_searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                endSearch();
                return false;
            }
        });
    }

    /**
     * Queries of 2 characters or fewer are refused with a toast. Otherwise the navigation bar is
     * hidden, the progress view is shown and the result counters are reset before every chapter is
     * searched.
     */
    private void startSearch(final String query) {
        if (query.length() <= 2) {
            Toast.makeText(this, "لطفا عبارت بیشتری برای جستجو وارد کنید", Toast.LENGTH_SHORT).show();
            return;
        }
        ctr_searchNavView.setVisibility(View.GONE);
        ctr_searchNavText.setText("");
        ctr_progressView.setVisibility(View.VISIBLE);
        keyword = query;
        currentSearchIndex = -1;
        sumOfResultsCount = 0;
        findInBook(keyword, this);
    }

    /**
     * Clears the search state and removes the background spans from the page on screen; other
     * pages get no new yellow spans because highlightSearchKeyword checks for an empty keyword.
     */
    private void endSearch() {
        ctr_searchNavView.setVisibility(View.GONE);
        withinSearch = false;
        currentSearchIndex = -1;
        keyword = "";
        Spannable spannable = (Spannable) tv.getText();
        BackgroundColorSpan[] spans = spannable.getSpans(0, tv.getText().length(),
                BackgroundColorSpan.class);
        for (BackgroundColorSpan bcs : spans) {
            spannable.removeSpan(bcs);
        }
    }

    /**
     * Starts one async search per chapter, all reporting to the same callback. The result list is
     * replaced, not cleared, so a dialog holding the old list still needs setResult.
     */
    public void findInBook(String keyword, ChapterSearchCallback callback) {
        sumOfResultsCount = 0;
        searchPageResult = new ArrayList<>();
        for (int i = 0; i < epubInfo.chapters.length; i++) {
            ChapterSearchEngine searchEngine = new ChapterSearchEngine(epubInfo.chapters[i]);
            searchEngine.ignoreHamza = true;
            searchEngine.fixKafYa = true;
            searchEngine.searchAsync(keyword, callback);
        }
    }

    @Override
    public void onSearchProgress(int passedPage, int pageCount, int resultCount) {
        if (resultCount == 0)
            ctr_progressTv.setText("در حال جستجو...");
        else {
            ctr_progressTv.setText(TextUtils.toPersianNumeric(resultCount + " مورد یافت شد"));
        }
        int percent = 0;
        if (pageCount == 0)
            percent = 0;
        else
            percent = passedPage * 100 / pageCount;
        if (ctr_progressBar != null)
            ctr_progressBar.setProgress(percent);

    }

    @Override
    public void onSearchComplete(List<SearchPageResult> result, String keyword,
                                 ChapterSearchEngine chapterSearchEngine) {
        currentSearchIndex = Math.max(currentSearchIndex, 0);
        for (SearchPageResult r : result) {
            sumOfResultsCount += 1;
        }
        ctr_searchNavView.setVisibility(View.VISIBLE);
        ctr_progressView.setVisibility(View.GONE);
        withinSearch = true;
        searchPageResult.addAll(result);

        setSearchNavItems();
        if (sumOfResultsCount != 0) {
            ctr_searchNavResults.setFocusable(true);
            ctr_searchNavResults.setFocusableInTouchMode(true);
            ctr_searchNavResults.requestFocus();
            showSearchResults();
        }
    }

    /**
     * Null messages are ignored, so the current progress text stays.
     */
    @Override
    public void onSearchMessage(String message) {
        if (message != null)
            ctr_progressTv.setText(message);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.searchNav_next)
            findNext();
        else if (id == R.id.searchNav_pre)
            findPre();
        else if (id == R.id.epubview_pref_btn)
            showPreferencesDialog();
        else if (id == R.id.searchNav_result)
            showSearchResults();
        else if (id == R.id.btnHighlights)
            showHighlights();
        else if (id == R.id.btnTableOfContent)
            showTableOfContent();
    }

    PreferencesDialog preferencesDialog;

    /**
     * The dialog is built once and reused. On dismiss, night mode or no change needs no new
     * layout; any other change shows the loading view, resets the book page count, stores the
     * first character of the current page so drawPage can find the same text again, and forces
     * every chapter to be paged again.
     */
    private void showPreferencesDialog() {
        if (preferencesDialog == null) {
            preferencesDialog = new PreferencesDialog(this, config, this);
            preferencesDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    int configChanges = preferencesDialog.getChangeType();
                    // these change types need no re-pagination
                    if (configChanges == EpubConfig.CHANGE_TYPE_NIGHT_MODE || configChanges == EpubConfig.CHANGE_TYPE_NO_CHANGE)
                        return;
                    displayLoading();
                    epubInfo.resetPageCount();
                    setPageFirstCharacterIndex();
                    paginateAllChapters(true);
                }
            });
        }
        preferencesDialog.show();
    }

    SearchResultDialog resultDialog;

    /**
     * No bounds check here: the next and previous buttons are enabled only while the neighbouring
     * index lies inside 0..sumOfResultsCount-1.
     */
    public void findNext() {
        displaySearchResult(currentSearchIndex + 1);
    }

    public void findPre() {
        displaySearchResult(currentSearchIndex - 1);
    }

    public int forceGoToResultIndex = -1;
    public int forceGoToResultOfSectionIndex = -1;

    /**
     * Indices outside 0..sumOfResultsCount-1 are ignored; otherwise the index becomes current and
     * the navigation buttons and counter are updated.
     */
    public void goToSearchResult(int resultIndex) {
        if (resultIndex < 0 || resultIndex >= sumOfResultsCount)
            return;
        currentSearchIndex = resultIndex;
        setSearchNavItems();
        SearchPageResult pageResult = null;
        int cnt = 0;
        for (SearchPageResult res : searchPageResult) {
            cnt += res.getCount();
            if (currentSearchIndex < cnt) {
                pageResult = res;
                break;
            }
        }
        if (pageResult == null)
            return;
    }

    /**
     * With 5 results and index 0 the counter reads 1 of 5, next is enabled and previous is
     * disabled and dimmed to half alpha. With no results only the no-result message is shown.
     */
    private void setSearchNavItems() {
        boolean hasNext = currentSearchIndex < sumOfResultsCount - 1
                && sumOfResultsCount > 0;
        boolean hasPre = currentSearchIndex > 0 && sumOfResultsCount > 0;
        if (sumOfResultsCount == 0) {
            ctr_searchNavNext.setVisibility(View.GONE);
            ctr_searchNavPre.setVisibility(View.GONE);
            ctr_searchNavResults.setVisibility(View.GONE);
            ctr_searchNavText.setText("نتیجه\u200cای یافت نشد!");
        } else {
            ctr_searchNavNext.setVisibility(View.VISIBLE);
            ctr_searchNavPre.setVisibility(View.VISIBLE);
            ctr_searchNavResults.setVisibility(View.VISIBLE);
            ctr_searchNavNext.setEnabled(hasNext);
            ctr_searchNavPre.setEnabled(hasPre);
            ctr_searchNavNext.setAlpha(hasNext ? 1f : 0.5f);
            ctr_searchNavPre.setAlpha(hasPre ? 1f : 0.5f);
            ctr_searchNavText.setText(TextUtils.toPersianNumeric(currentSearchIndex + 1 + " از "
                    + sumOfResultsCount));
        }
    }

    /**
     * The dialog is built once; later calls hand it the current result list and rebuild its rows.
     */
    private void showSearchResults() {
        if (resultDialog == null)
            resultDialog = new SearchResultDialog(this, searchPageResult, keyword, this);
        else {
            resultDialog.setResult(searchPageResult);
            resultDialog.initList();
        }
        resultDialog.show();
    }

    @Override
    public void onResultItemClicked(int position) {
        if (resultDialog != null)
            resultDialog.dismiss();
        displaySearchResult(position);
    }

    /**
     * Jumps to the chapter and page of the page entry at this position in searchPageResult, saving
     * the old position first so the preview slides the right way; drawPage then adds the keyword
     * spans for that page.
     */
    private void displaySearchResult(int position) {
        currentSearchIndex = position;
        SearchPageResult res = searchPageResult.get(position);
        lastChapterIndex = epubInfo.chapterIndex;
        epubInfo.chapterIndex = res.getSectionIndex();
        lastPageIndex = currentPage;
        currentPage = res.getPageNumber();
        drawPage();
        setSearchNavItems();
    }

    /**
     * Applies new settings to the book and the views at once; repagination waits until the
     * preferences dialog is dismissed.
     */
    @Override
    public void onConfigChanged(EpubConfig newConfig) {
        epubInfo.setConfig(newConfig);
        setConfigs(newConfig);
    }

    /**
     * Turns a book-wide result index into an index within one section by subtracting the match
     * counts of all earlier sections. With 3 matches in section 0, global index 4 in section 1
     * becomes 1.
     */
    public int getSectionResIndex(int sectionIndex, int globalResultIndex) {
        int resIndex = 0;
        for (SearchPageResult res : searchPageResult) {
            if (res.getSectionIndex() < sectionIndex)
                resIndex += res.getCount();
        }
        return globalResultIndex - resIndex;
    }

    /**
     * Position saved at touch-down; a cancelled or reversed swipe restores these values.
     */
    int tmpCurrentPage, tmpLastPageIndex, tmpChapterIndex;

    /**
     * The main view and the preview get the same spacing, size and font, so the page copied into
     * the preview looks the same as the live page while it slides.
     */
    private void setConfigs(EpubConfig config) {
        tv.setLineSpacing(0, config.lineSpace);
        tvPreview.setLineSpacing(0, config.lineSpace);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.fontSize);
        tvPreview.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.fontSize);
        tv.setTypeface(FontCache.get(this, FontCache.getFontAddress(config.fontName)));
        tvPreview.setTypeface(FontCache.get(this, FontCache.getFontAddress(config.fontName)));
        if (config.nightMode) {
            tv.setBackgroundResource(R.color.night_background);
            cardViewPreview.setBackgroundResource(R.drawable.shadow_night_preview_back);
            int textNightColor = getResources().getColor(R.color.night_text);
            tv.setTextColor(textNightColor);
            tvPreview.setTextColor(textNightColor);
            tvPageNumber.setTextColor(textNightColor);
            tvPageNumberPreview.setTextColor(textNightColor);
            etPageNumber.setTextColor(textNightColor);
            ctr_headerTitle.setTextColor(textNightColor);
            tvHeaderTitlePreview.setTextColor(textNightColor);
            tvloadingView.setTextColor(textNightColor);
        } else {
            tv.setBackgroundResource(R.color.day_background);
            cardViewPreview.setBackgroundResource(R.drawable.shadow_day_preview_back);
            int textDayColor = getResources().getColor(R.color.day_text);
            tv.setTextColor(textDayColor);
            tvPreview.setTextColor(textDayColor);
            tvPageNumber.setTextColor(textDayColor);
            tvPageNumberPreview.setTextColor(textDayColor);
            etPageNumber.setTextColor(textDayColor);
            ctr_headerTitle.setTextColor(textDayColor);
            tvHeaderTitlePreview.setTextColor(textDayColor);
            tvloadingView.setTextColor(textDayColor);
        }
    }

    /**
     * The selection offsets are page-relative, so the page start offset is added to store them
     * chapter-relative: offset 1200 with start 30 gives 1230. This lets drawPage clip the
     * highlight onto any page after repagination.
     */
    @Override
    public Highlight addHighlight(HighlightSpan highlightSpan, int start, int end, CharSequence text) {
        Chapter chapter = getCurrentChapter();
        int pageLengthOffset = chapter.getPageLengthOffsets().get(currentPage);
        Highlight highlight = new Highlight(highlightSpan, pageLengthOffset + start, pageLengthOffset + end, text, getCurrentChapter());
        getCurrentChapter().addHighlight(highlight);
        return highlight;
    }

    /**
     * Matches by span identity, not by position; if several highlights share the span, the last
     * one found is removed.
     */
    @Override
    public void removeHighlight(HighlightSpan highlightSpan) {
        Chapter chapter = getCurrentChapter();
        Highlight removingHighlight = null;
        for (Highlight highlight : chapter.getHighlights()) {
            HighlightSpan item = highlight.getHighlightSpan();
            if (item != null && item == highlightSpan) {
                removingHighlight = highlight;
            }
        }
        if (removingHighlight != null) {
            chapter.removeHighlight(removingHighlight);
        }
    }

    @Override
    protected void onPause() {
        setPageFirstCharacterIndex();
        setting = new Setting(pageFirstCharacterIndex, currentPage, getCurrentChapter().getIndex(), config, epubInfo);
        setting.writeToFile();
        super.onPause();
    }

    @Override
    protected void onResume() {
        MLog.d(">>> onResume()");
        if (setting == null)
            setting = new Setting(0, currentPage, getCurrentChapter().getIndex(), config, epubInfo);
        setting.readFromFile();
        pageFirstCharacterIndex = setting.getCharacterIndex();
        lastChapterIndex = epubInfo.chapterIndex;
        lastPageIndex = currentPage;
        epubInfo.chapterIndex = setting.getChapterIndex();
        MLog.d("    epubInfo.chapterIndex: " + epubInfo.chapterIndex);
        currentPage = setting.getPageIndex();
        MLog.d("    currentPage: " + currentPage);
        setConfigs(setting.getConfig());

        setHtml(epubInfo);
        super.onResume();
    }

    HighlightListDialog highlightListDialog;

    /**
     * The dialog is built once; later calls refresh its list from the book's current highlights.
     */
    private void showHighlights() {
        if (highlightListDialog == null)
            highlightListDialog = new HighlightListDialog(this, epubInfo.getHighlights(), this);
        else {
            highlightListDialog.setHighlights(epubInfo.getHighlights());
            highlightListDialog.initList();
        }
        highlightListDialog.show();
    }

    private int currentHighlightIndex;

    @Override
    public void onHighlightListItemClicked(int position) {
        if (highlightListDialog != null)
            highlightListDialog.dismiss();
        displayHighLight(position);
    }

    /**
     * Jumps to the chapter that owns the highlight and the page index the highlight reports,
     * saving the old position first for the slide direction.
     */
    private void displayHighLight(int position) {
        currentHighlightIndex = position;
        Highlight highlight = epubInfo.getHighlights().get(position);
        lastChapterIndex = epubInfo.chapterIndex;
        lastPageIndex = currentPage;
        epubInfo.chapterIndex = highlight.getChapter().getIndex();
        currentPage = highlight.getPageIndex();
        drawPage();
    }

    TableOfContentDialog tableOfContentDialog;

    /**
     * Built once and refreshed with the book's table of contents on later calls.
     */
    private void showTableOfContent() {
        if (tableOfContentDialog == null)
            tableOfContentDialog = new TableOfContentDialog(this, epubInfo, epubInfo.getTableOfContent(), this);
        else {
            tableOfContentDialog.setTableOfContent(epubInfo.getTableOfContent());
            tableOfContentDialog.initList();
        }
        tableOfContentDialog.show();
    }

    @Override
    public void onTableOfContentItemClicked(int position, int chapterIndex, int pageIndex) {
        if (tableOfContentDialog != null)
            tableOfContentDialog.dismiss();
        lastChapterIndex = epubInfo.chapterIndex;
        lastPageIndex = currentPage;
        epubInfo.chapterIndex = chapterIndex;
        currentPage = pageIndex;
        drawPage();
    }

    /**
     * Shows the image full size at once with no animation; the drawable's bounds are copied so
     * zoomOutImage_ can put them back.
     */
    public void zoomInBookImage_(ImageSpan imageSpan, int x, int y) {
        bookDrawable = imageSpan.getDrawable();
        drawableBounds = bookDrawable.copyBounds();
        bookImageLarge.setImageDrawable(bookDrawable);
        bookImageLarge.setVisibility(View.VISIBLE);
    }

    /**
     * Puts back the bounds the shared drawable had in the text before hiding the full-size view.
     */
    private void zoomOutImage_() {
        bookDrawable.setBounds(drawableBounds);
        bookImageLarge.setVisibility(View.GONE);
    }

    @Override
    public void zoomInBookImage(ImageSpan imageSpan, int x, int y) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        bookDrawable = imageSpan.getDrawable();
        // The same Drawable object is shared with the ImageSpan, and ImageView changes its bounds,
        // so the original bounds are saved to restore after zooming out.
        drawableBounds = bookDrawable.copyBounds();
        bookImageLarge.setImageDrawable(bookDrawable);
        final Rect finalBounds = new Rect();
        Point globalOffset = new Point();
        startBounds = bookDrawable.copyBounds();
        findViewById(R.id.epubTextViewRootLayout).getGlobalVisibleRect(finalBounds,
                globalOffset);
        // The drawable bounds are moved to screen space by the tap point, with y taken as the
        // image's bottom edge: bounds 0,0,300,200 tapped at x 50, y 900 become 50,700,350,900.
        y -= startBounds.bottom;
        startBounds.left += x;
        startBounds.top += y;
        startBounds.right += x;
        startBounds.bottom += y;

        // The start scale fits the small rectangle into the final one along the axis that limits
        // it. For a 1080x1920 final area and a 300x200 image the final aspect ratio is smaller, so
        // the width ratio 300/1080, about 0.28, is used.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
        }

        View container = findViewById(R.id.readerWebViewContainer);
        bookImageLarge.setVisibility(View.VISIBLE);
        // Pivots at 0,0 make scaling grow from the top-left corner, matching the animated X and Y
        // positions.
        bookImageLarge.setPivotX(0f);
        bookImageLarge.setPivotY(0f);
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(bookImageLarge, View.X, startBounds.left,
                        finalBounds.left))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.Y, startBounds.top,
                        finalBounds.top))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.SCALE_Y, startScale, 1f))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.ALPHA, 0f, 1f))
                .with(ObjectAnimator.ofFloat(container, View.ALPHA, 1f, 0f));
        set.setDuration(shortAnimationDuration);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            // The animator reference is cleared on end and on cancel, so a later zoom does not
            // cancel a finished one.
            @Override
            public void onAnimationEnd(Animator animation) {
                currentAnimator = null;
                MLog.d("startBounds4: " + startBounds.toShortString());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }

    /**
     * Reverses the zoom to the saved start rectangle and scale while fading the page container
     * back in. startScale is copied into a final local for the animator setup.
     */
    private void zoomOutImage() {
        final float startScaleFinal = startScale;
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        View container = findViewById(R.id.readerWebViewContainer);
        // Animate position, scale and alpha back to their original values.
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(bookImageLarge, View.X, startBounds.left))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.Y, startBounds.top))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.SCALE_X, startScaleFinal))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.SCALE_Y, startScaleFinal))
                .with(ObjectAnimator.ofFloat(bookImageLarge, View.ALPHA, 1f, 0f))
                .with(ObjectAnimator.ofFloat(container, View.ALPHA, 0f, 1f));
        set.setDuration(shortAnimationDuration);
        set.setInterpolator(new OvershootInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                bookImageLarge.setVisibility(View.GONE);
                currentAnimator = null;
                bookDrawable.setBounds(drawableBounds);
                startBounds = bookDrawable.copyBounds();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                bookImageLarge.setVisibility(View.GONE);
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }

    /**
     * Stores the chapter-relative start of the current page; drawPage later maps it back to a page
     * index after repagination or a resume.
     */
    private void setPageFirstCharacterIndex() {
        Chapter chapter = getCurrentChapter();
        pageFirstCharacterIndex = chapter.getPageLengthOffsets().get(currentPage);
    }

    /**
     * -1 tells drawPage not to move currentPage.
     */
    private void clearPageFirstCharacterIndex() {
        pageFirstCharacterIndex = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
