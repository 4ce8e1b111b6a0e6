/*
 * Hosts a paged EPUB reader laid out right to left. It builds the book model, hands it to a pager
 * adapter, and turns pages only through animated fake drags that the page callbacks start.
 * Full-text search runs asynchronously in a search engine. Its per-section results are flattened
 * into one global result index, which the next and previous buttons, the results dialog and
 * goToSearchResult all share. Loading can wait on the storage permission prompt, so epubInfo and
 * pagerAdapter stay null until loadEpub has run.
 */
package ir.ac.zaldato.epubreader;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import ir.ac.zaldato.epubreader.adapter.ScreenSlidePagerAdapter2;
import ir.ac.zaldato.epubreader.fragment.EpubPageView;
import ir.ac.zaldato.epubreader.fragment.PreferencesDialog;
import ir.ac.zaldato.epubreader.fragment.SearchResultDialog;
import ir.ac.zaldato.epubreader.listener.EpubPageListener;
import ir.ac.zaldato.epubreader.listener.ISearch;
import ir.ac.zaldato.epubreader.listener.MyAnimatorListener;
import ir.ac.zaldato.epubreader.listener.ResultItemClickedListener;
import ir.ac.zaldato.epubreader.listener.SearchHighlightCompleted;
import ir.ac.zaldato.epubreader.model.AppUtils;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.ac.zaldato.epubreader.search.EpubSearchEngine;
import ir.ac.zaldato.epubreader.search.SearchCallback;
import ir.ac.zaldato.epubreader.search.SearchPageResult;
import ir.ac.zaldato.epubreader.tools.EpubCache;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.ac.zaldato.epubreader.widget.CustomViewPager;
import ir.ac.zaldato.epubreader.widget.SimpleProgressView;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.TOCReference;

public class EpubReaderActivity extends FragmentActivity implements EpubPageListener, View.OnClickListener, SearchCallback, ResultItemClickedListener, View.OnTouchListener, PreferencesDialog.PreferenceCommandListener{

    /**
     * Duration in milliseconds shared by the top bar slide and the fake-drag page turn.
     */
    public static final int EPUB_PAGE_TURN_DURATION = 200;

    /**
     * Null until loadEpub builds it; getEpubInfo returns this field to page callers.
     */
    public EpubInfo epubInfo;
    public EpubConfig config;
    public EpubCache epubCache;
    View ctr_prefBtn;
    TextView ctr_headerTitle;
    SearchView ctr_searchView;
    CustomViewPager pager;
    TextView ctr_progressTv;
    View ctr_progressView;
    SimpleProgressView ctr_progressBar;
    TextView ctr_searchNavText;
    Button ctr_searchNavNext, ctr_searchNavPre, ctr_searchNavResults;
    View ctr_searchNavView, ctr_topBar;

    /**
     * Per-section match counts, walked in list order with running sums to map a global result
     * index to its section and back.
     */
    List<SearchPageResult> searchPageResult = new ArrayList<>();
    ScreenSlidePagerAdapter2 pagerAdapter;

    SearchResultDialog resultDialog;

    /**
     * Zero-based global index of the selected match across all sections; -1 means nothing is
     * selected.
     */
    int currentSearchIndex = -1;
    int sumOfResultsCount = 0;
    boolean withinSearch = false;
    String keyword;

    /**
     * Pending jump saved when the target section has no page view yet; -1 means none is pending.
     */
    public int forceGoToResultIndex = -1;
    public int forceGoToResultOfSectionIndex = -1;

    private String epubName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ADJUST_NOTHING keeps the window from resizing when the keyboard opens for the search
        // box, so the pager keeps its size.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.epub_activity_main);
        AppUtils.init(this);

        initViews();
        // Depends on initViews having already found ctr_searchView.
        initSearchView();

        {
            // Created before loadEpub because both EpubInfo and the adapter take this config.
            config = new EpubConfig();

            epubCache = new EpubCache(this);

            // Without the permission, loading is deferred to onRequestPermissionsResult; otherwise
            // the book loads at once.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        0);
            else
                loadEpub();
        }
    }

    /**
     * Slides the top bar in or out. It first sets the start offset and forces VISIBLE so the slide
     * can be seen, then sets GONE at the end when hiding. For a visible bar 120 px tall, it moves
     * from 0 to -120 and is then hidden.
     */
    public void ToggleTopbar(){
        final boolean wasVisible = ctr_topBar.getVisibility() == View.VISIBLE;
        ctr_topBar.setTranslationY(wasVisible ? 0 : -ctr_topBar.getHeight());
        ctr_topBar.setVisibility(View.VISIBLE);
        ctr_topBar.animate().translationY(wasVisible ? -ctr_topBar.getHeight() : 0)
                .setDuration(EPUB_PAGE_TURN_DURATION)
                .setListener(new MyAnimatorListener(){
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ctr_topBar.setVisibility(wasVisible ? View.GONE : View.VISIBLE);
                    }
                });
    }

    @Override
    public void hideTopBar() {
        // Acts only when the bar is showing, and delegates to toggleTopBar.
        if (ctr_topBar.getVisibility() == View.VISIBLE) {
            toggleTopBar();
        }
    }

    private void initViews() {
        pager = findViewById(R.id.pager);
        ctr_prefBtn = findViewById(R.id.epubview_pref_btn);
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

        // One default typeface for every search navigation control.
        Typeface font = FontCache.Default(this);
        ctr_searchNavPre.setTypeface(font);
        ctr_searchNavNext.setTypeface(font);
        ctr_searchNavText.setTypeface(font);
        ctr_searchNavResults.setTypeface(font);

        // All four controls share this activity as click handler, and onClick dispatches on the
        // view id.
        ctr_searchNavNext.setOnClickListener(this);
        ctr_searchNavPre.setOnClickListener(this);
        ctr_searchNavResults.setOnClickListener(this);
        ctr_prefBtn.setOnClickListener(this);

        ctr_headerTitle = findViewById(R.id.epub_headerTitle);
    }

    private void loadEpub() {

        epubName = "book_252";

        try {
            // EpubInfo reports an unreadable book with IllegalStateException. The activity then
            // shows a long toast, finishes, and returns so nothing below touches a null epubInfo.
            epubInfo = new EpubInfo(epubName, 0, config);
        } catch (IllegalStateException e) {
            Toast.makeText(this, "فایل کتاب قابل خواندن نیست", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The cache is attached after construction, so EpubInfo does not have it while its
        // constructor runs.
        epubInfo.cache = epubCache;

        ctr_headerTitle.setText(epubInfo.book.getTitle());

        // One pager item per book section.
        pagerAdapter = new ScreenSlidePagerAdapter2(this, epubInfo.getSectionCount(), config);
        pagerAdapter.setPageListener(this);

        pager.setOnPageChangeListener(new CustomViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Redraws the web view of the newly selected page; the view may be null if it has
                // not been created yet.
                EpubPageView currentPage = (EpubPageView) pager.getCurrentView();
                if (currentPage != null) {
                    currentPage.forceRedrawWebview();
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps one neighbour on each side alive, so getViewAt in goToSearchResult can return null
        // for pages further away.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(pagerAdapter);
        MLog.d("set currentItem: " + (pagerAdapter.getCount() - 1));
        // Pages are laid out right-to-left, so the first section is the last item
        pager.setCurrentItem(pagerAdapter.getCount() - 1, false);

        // onTouch consumes every event, so the user cannot swipe; pages change only through
        // nextPage and prePage.
        pager.setOnTouchListener(this);
    }

    /**
     * Walks the table of contents recursively, building each title with one tab per depth level. A
     * null list ends the recursion.
     */
    private void logTableOfContents(ArrayList<TOCReference> tocReferences, int depth) {
        if(tocReferences == null) {
            return;
        }
        for(TOCReference tocReference : tocReferences) {
            StringBuilder tocString = new StringBuilder();
            for(int i = 0; i < depth; i++) {
                tocString.append("\t");
            }
            tocString.append(tocReference.getTitle());
            logTableOfContents((ArrayList<TOCReference>) tocReference.getChildren(), depth + 1);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("epublib", "onRequestPermissionsResult");
        // Loading starts here once the permission prompt returns.
        loadEpub();
    }

    @Override
    public void onClick(View v) {
        int clickedId = v.getId();
        if(clickedId == R.id.searchNav_next) {
            findNext();
        } else if(clickedId == R.id.searchNav_pre) {
            findPre();
        } else if(clickedId == R.id.epubview_pref_btn) {
            // The dialog reports changed settings back through onConfigChanged.
            PreferencesDialog dialog = new PreferencesDialog(this, config, this);
            dialog.show();
        } else if(clickedId == R.id.searchNav_result) {
            showSearchResults();
        }

    }

    /**
     * Refreshes the search navigation from currentSearchIndex and sumOfResultsCount. With 5
     * matches, index 0 disables previous, index 4 disables next, and the counter reads "1 of 5" in
     * Persian digits.
     */
    private void setSearchNavItems() {
        boolean hasNext = currentSearchIndex < sumOfResultsCount - 1 && sumOfResultsCount > 0;
        boolean hasPre = currentSearchIndex > 0 && sumOfResultsCount > 0;
        // With no matches, every button is hidden and only the no-results text remains.
        if(sumOfResultsCount == 0) {
            ctr_searchNavNext.setVisibility(View.GONE);
            ctr_searchNavPre.setVisibility(View.GONE);
            ctr_searchNavResults.setVisibility(View.GONE);
            ctr_searchNavText.setText("نتیجه‌ای یافت نشد!");
        } else {
            ctr_searchNavNext.setVisibility(View.VISIBLE);
            ctr_searchNavPre.setVisibility(View.VISIBLE);
            ctr_searchNavResults.setVisibility(View.VISIBLE);

            ctr_searchNavNext.setEnabled(hasNext);
            ctr_searchNavPre.setEnabled(hasPre);

            // Disabled buttons are also dimmed to half opacity.
            ctr_searchNavNext.setAlpha(hasNext ? 1 : 0.5f);
            ctr_searchNavPre.setAlpha(!hasPre ? 0.5f : 1);

            MLog.d(TextUtils.toPersianNumeric((currentSearchIndex + 1) + " از " + sumOfResultsCount));
            MLog.d("visiblitiy: " + ((ctr_searchNavText. getVisibility() == View.VISIBLE) ? "visible" : "gone"));
            ctr_searchNavText.setText(TextUtils.toPersianNumeric((currentSearchIndex + 1) + " از " + sumOfResultsCount));
        }
    }

    private void initSearchView() {
        // Reaches into the AppCompat SearchView internals by id. Each lookup is null-checked, so a
        // missing view only skips that styling step.
        LinearLayout searchBar = ctr_searchView.findViewById(androidx.appcompat.R.id.search_bar);
        LinearLayout searchFrame = ctr_searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);

        if (searchFrame != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) searchFrame.getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            searchFrame.setLayoutParams(lp);
        }

        TextView tv = ctr_searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (tv != null) {
            tv.setTypeface(FontCache.get(this, "fonts/IRANSansMobile_Light.ttf"));

            // Reserves 100 dp of left padding in the query field.
            tv.setPadding(ScreenUtils.dpToPxInt(100), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());
        }
        
        if(searchBar != null)
            searchBar.setLayoutTransition(new LayoutTransition());

        ctr_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startSearch(query);
                // Returning false lets SearchView carry out its default submit handling after the
                // search starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query text ends the search, just as closing the view does.
                if(newText.isEmpty()) {
                    endSearch();
                }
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
     * Clears highlighting both in the adapter, for pages built later, and on the current page. The
     * result list and total count stay as they were.
     */
    private void endSearch() {
        ctr_searchNavView.setVisibility(View.GONE);
        withinSearch = false;
        currentSearchIndex = -1;
        pagerAdapter.setKeyword(null);
        EpubPageView currentPage = (EpubPageView) pager.getCurrentView();
        if (currentPage != null) {
            currentPage.endSearch();
        }
    }

    /**
     * Resets the counters before the asynchronous search. The progress view stays up until
     * onSearchComplete hides it.
     */
    private void startSearch(String query) {
        ctr_searchNavView.setVisibility(View.GONE);
        ctr_searchNavText.setText("");
        ctr_progressView.setVisibility(View.VISIBLE);
        keyword = query;
        currentSearchIndex = -1;
        sumOfResultsCount = 0;
        findInBook(keyword, this);
    }

    @Override
    public void onSearchComplete(List<SearchPageResult> sectionResults, final String keyword, EpubSearchEngine epubSearchEngine) {
        sumOfResultsCount = 0;
        currentSearchIndex = 0;
        for (SearchPageResult res : sectionResults) {
            sumOfResultsCount += res.getCount();
        }

        ctr_searchNavView.setVisibility(View.VISIBLE);
        ctr_progressView.setVisibility(View.GONE);

        withinSearch = true;
        searchPageResult = sectionResults;

        setSearchNavItems();
        if (sumOfResultsCount == 0)
            return;
        pagerAdapter.setKeyword(new ArrayList<String>() {{
            add(keyword);
        }});
        EpubPageView currentPage = (EpubPageView) pager.getCurrentView();
        if (currentPage != null) {
            currentPage.setKeywords(new ArrayList<String>() {{
                add(keyword);
            }}, true);
        }
        // Moves focus to the results button before the results dialog opens.
        ctr_searchNavResults.setFocusable(true);
        ctr_searchNavResults.setFocusableInTouchMode(true);
        ctr_searchNavResults.requestFocus();
        
        showSearchResults();
    }

    @Override
    public void onSearchProgress(int pageNum, int pageCount, int resultCount) {
        if(resultCount == 0) {
            ctr_progressTv.setText("در حال جستجو...");
        } else {
            ctr_progressTv.setText(TextUtils.toPersianNumeric(resultCount + " مورد یافت شد"));
        }
        int percent = pageCount == 0 ? 0 : pageNum * 100 / pageCount;
        if(ctr_progressBar != null)
            ctr_progressBar.setProgress(percent);
    }

    @Override
    public void onSearchMessage(String message) {
        if(message != null)
            ctr_progressTv.setText(message);
    }

    private void showSearchResults() {
        // A new dialog each time; the field is kept so onResultItemClicked can dismiss it.
        resultDialog = new SearchResultDialog(this, searchPageResult, keyword, this);
        resultDialog.show();
    }

    @Override
    public void onResultItemClicked(int position) {
        if(resultDialog != null)
            resultDialog.dismiss();
        // Convert the clicked section position into a global result index
        int resIndex = 0;
        for (int i = 0; i < position; i++) {
            SearchPageResult res = searchPageResult.get(i);
            resIndex += res.getCount();
        }
        goToSearchResult(resIndex);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public boolean nextPage() {
        MLog.d("nextPage() called");
        if (pager.isFakeDragging())
            return false;
        changePage(true);
        return true;
    }

    @Override
    public boolean prePage() {
        MLog.d("prePage() called");
        if (pager.isFakeDragging())
            return false;
        changePage(false);
        return true;
    }

    /**
     * Animates a value from 0 to the pager width and feeds each frame's delta to fakeDragBy,
     * positive for next and negative for previous. With width 1080 and frames at 0, 300, 700 and
     * 1080, the drags are 300, 400 and 380, adding up to the full width.
     */
    public void changePage(final boolean next) {
        MLog.d(String.format("changePage(next: %s) called", next));

        ValueAnimator animator = ValueAnimator.ofInt(0, pager.getWidth());

        animator.setDuration(EPUB_PAGE_TURN_DURATION);

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (!pager.isFakeDragging()) {
                    pager.beginFakeDrag();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                pager.endFakeDrag();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                pager.endFakeDrag();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Each changePage call makes a new listener, so this running position starts at 0 for
            // every turn.
            private int oldDragPosition = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!pager.isFakeDragging())
                    pager.beginFakeDrag();
                int dragPosition = (int) animation.getAnimatedValue();
                int dragOffset = dragPosition - oldDragPosition;
                oldDragPosition = dragPosition;
                pager.fakeDragBy((next ? 1 : -1) * dragOffset);
            }
        });

        // Set before the animation starts so the adapter reads it while the new page is built;
        // moving backward sets it to true.
        pagerAdapter.startFromLastPage = !next;
        animator.start();
    }

    @Override
    public void onConfigChanged(EpubConfig newConfig) {
        // Pushes the shared config into the book model and the visible page.
        epubInfo.setConfig(config);
        EpubPageView currentView = (EpubPageView) pager.getCurrentView();
        if (currentView != null)
            currentView.changeConfig(config);
    }

    public void findInBook(String keyword, final SearchCallback callback) {
        // Builds a new engine for each search with both normalization flags on. Results arrive
        // through the SearchCallback methods of the callback passed in.
        EpubSearchEngine searchTools = new EpubSearchEngine(epubInfo);
        searchTools.ignoreHamza = true;
        searchTools.fixKafYa = true;
        searchTools.searchAsync(keyword, callback);
    }

    /**
     * goToSearchResult ignores out-of-range indices, so stepping past either end does nothing.
     */
    public void findNext() {
        goToSearchResult(currentSearchIndex + 1);
    }

    public void findPre() {
        goToSearchResult(currentSearchIndex - 1);
    }

    /**
     * Finds the section holding the global index with running sums. For counts 2, 0 and 3 and
     * index 3, the sums are 2, 2 and 5, so the third entry matches. Indices below 0 or at or past
     * the total are ignored.
     */
    public void goToSearchResult(int resultIndex) {
        if(resultIndex < 0 || resultIndex >= sumOfResultsCount)
            return;
        currentSearchIndex = resultIndex;
        setSearchNavItems();
        SearchPageResult pageResult = null;
        int cnt = 0;
        for (SearchPageResult res : searchPageResult) {
            cnt += res.getCount();
            if(currentSearchIndex < cnt) {
                pageResult = res;
                break;
            }
        }
        if(pageResult == null)
            return;
        MLog.d("sectionIndex: " + pageResult.getSectionIndex());
        // Sections are stored in reverse pager order: with 10 items, section 0 is at position 9.
        int pos = pagerAdapter.getCount() - pageResult.getSectionIndex() - 1;
        final int resIndex = getSectionResIndex(pageResult.getSectionIndex(), currentSearchIndex);

        MLog.d("*** resIndex: " + resIndex);

        // For another page, it jumps at once when that page's view exists; otherwise the target is
        // recorded as pending before the pager moves.
        if (pos != pager.getCurrentItem()) {
            EpubPageView pageView = (EpubPageView) pager.getViewAt(pos);
            if (pageView != null) {
                pageView.goToResult(resIndex);
            } else {
                forceGoToResultIndex = resIndex;
                forceGoToResultOfSectionIndex = pageResult.getSectionIndex();
            }
            pager.setCurrentItem(pos, false);
        } else {
            EpubPageView pageView = (EpubPageView) pager.getCurrentView();
            // On the current page, a highlighted page jumps at once. Otherwise the completion
            // callback is set before setKeywords, so the jump runs once the highlighting has
            // finished.
            if (pageView.keywordsHighlighted) {
                pageView.goToResult(resIndex);
            } else {
                pageView.searchHighlightCompleted = new SearchHighlightCompleted() {
                    @Override
                    public void onSearchHighlightCompleted(ISearch epubSearch) {
                        MLog.d("epub go to resultIndex : " + resIndex);
                        epubSearch.goToResult(resIndex);
                    }
                };
                pageView.setKeywords(pagerAdapter.getKeyword(), true);
            }
        }
    }

    /**
     * Turns a global index into an index within one section by subtracting the counts of all
     * lower-numbered sections. With section 0 holding 2 matches and section 3 holding 3, global
     * index 3 in section 3 gives 1, its second match.
     */
    public int getSectionResIndex(int sectionIndex, int globalResultIndex) {
        int resIndex = 0;
        for (SearchPageResult res : searchPageResult) {
            if(res.getSectionIndex() < sectionIndex)
                resIndex += res.getCount();
        }
        return globalResultIndex - resIndex;
    }

    /**
     * Time of the last back press, used for the press-twice-to-exit check.
     */
    long lastBackPressTime = 0;

    @Override
    public void onBackPressed() {
        // A first back press collapses an open search view. Otherwise two presses within 2000 ms
        // exit, and a slower press only shows the hint toast again.
        if(!ctr_searchView.isIconified()) {
            ctr_searchView.setIconified(true);
        } else {
            if(System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(this, "برای خروج دوباره کلید بازگشت را بزنید", Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
    }

    @Override
    public void toggleTopBar() {
    }

    @Override
    public void zoomInBookImage(ImageSpan image, int x, int y) {

    }

    @Override
    public EpubInfo getEpubInfo() {
        return epubInfo;
    }
}
