/*
 * Shows one EPUB section in a WebView laid out as horizontal pages that run right to left, and
 * routes touches, selection, highlights and search between Android and the page's scripts.
 * setPosition calls loadPage, which loads the section HTML. The page script then calls
 * onLoadCompleted with the page count, current index and page width, and that opens the first or
 * last page or starts keyword highlighting. Swipes and scroller drags go through changePage, which
 * turns a page index into a WebView scrollX. Calls from the script run off the UI thread, so each
 * one that touches views posts its work to uiHandler.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ir.ac.zaldato.epubreader.EpubReaderActivity;
import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.action.WebViewSelectAction;
import ir.ac.zaldato.epubreader.listener.EpubPageListener;
import ir.ac.zaldato.epubreader.listener.ISearch;
import ir.ac.zaldato.epubreader.listener.SearchHighlightCompleted;
import ir.ac.zaldato.epubreader.listener.SearchListener;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.ac.zaldato.epubreader.model.TextSelectionHandle;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.ac.zaldato.epubreader.tools.TimeLog;
import ir.ac.zaldato.epubreader.widget.MWebView;
import ir.misalia.tools.MLog;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.StringUtils;
import ir.misalia.tools.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EpubPageView extends FrameLayout implements View.OnTouchListener, View.OnClickListener, ISearch {

    /**
     * Section index; loadPage passes it to the EpubInfo lookups, and log lines are prefixed with
     * it.
     */
    public int position;
    public MWebView webView;
    /**
     * Pages in the loaded section, as reported by onLoadCompleted; changePage and the scroller
     * treat indices outside 0..sectionPageCount-1 as leaving the section.
     */
    public int sectionPageCount;
    /**
     * Direction hint from the page script; only its sign is read, and a negative value lets
     * startFromLastPage open the last page.
     */
    private int scrollMultiplier;
    /**
     * Current zero-based page within the section; changePage moves it relative to this value.
     */
    public int pageNum;
    EpubPageListener pageListener;
    /**
     * Width of one page in dp from onLoadCompleted; changePage converts it to pixels to get the
     * scroll offset.
     */
    public int pageWidthDp;
    public SearchListener searchListener;
    public SearchHighlightCompleted searchHighlightCompleted;
    View webViewContainer;
    private View popupContentView;
    private View ctr_loadingView;
    /**
     * The start handle wraps the right-hand handle view and the end handle the left-hand one,
     * which fits a right-to-left text layout.
     */
    TextSelectionHandle startHandle;
    TextSelectionHandle endHandle;
    Rect selectionRect;
    /**
     * Created in initWebview, so setPosition only works after the constructors' init call has run.
     */
    TimeLog tlog;
    /**
     * True while the page script reports a selection; it blocks page turns and leaves move events
     * to the WebView.
     */
    boolean isInSelectMode = false;
    boolean disableTap = false;
    PopupWindow popupWindow = new PopupWindow();
    PopupWindow removeHighlightPopup = new PopupWindow();
    /**
     * Runs the delayed selectAction started on touch-down; uiHandler below carries work posted
     * from the script callbacks.
     */
    Handler handler = new Handler();
    WebViewSelectAction selectAction;
    View removeHighlightView;
    private View epubPageScroller;
    private View epubPageScrollerIndicator;
    private TextView pageNumberTv;
    /**
     * Touch-down point on a selection handle, used by changeSelection to turn the finger's
     * movement into a handle offset.
     */
    double handleDownX;
    double handleDownY;
    private double preTouch = 0.0;

    Handler uiHandler = new Handler();
    /**
     * Filled by computeTextSelectionRect and read by showPopup; the top already includes the
     * container's screen offset.
     */
    Rect popupRect = new Rect();
    /**
     * Highlight picked through onHighlightClicked, waiting for the remove button; it is cleared
     * after removal.
     */
    String selectedHighlightUuid = null;

    private List<String> keywords = new ArrayList<>();
    public boolean keywordsHighlighted = false;
    public boolean startFromLastPage = false;
    /**
     * X of the last touch-down on the WebView; -1 marks a gesture that started in selection mode,
     * and changePage then refuses to turn the page.
     */
    float preX = 0.0F;
    long preTouchDownTime = 0L;

    public EpubPageView(@NonNull Context context) {
        super(context);
        init();
    }

    public EpubPageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EpubPageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public View init() {

        // With attachToRoot true, inflate returns this view, so rootView is the EpubPageView
        // itself.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.fragment_page_content, this, true);

        webView = rootView.findViewById(R.id.webView);
        webViewContainer = rootView.findViewById(R.id.readerWebViewContainer);
        ctr_loadingView = rootView.findViewById(R.id.epubPageLoading);
        selectAction = new WebViewSelectAction(webView);
        startHandle = new TextSelectionHandle(rootView.findViewById(R.id.handle_right), this);
        endHandle = new TextSelectionHandle(rootView.findViewById(R.id.handle_left), this);
        pageNumberTv = rootView.findViewById(R.id.epub_pageNumber);
        epubPageScroller = rootView.findViewById(R.id.epubPageScroller);
        epubPageScrollerIndicator = rootView.findViewById(R.id.epubPageScrollerIndicator);

        epubPageScroller.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    int w = epubPageScroller.getWidth();
                    // Mirrors the x position so the right edge of the scroller is page 0. Example:
                    // width 300, 10 pages, touch at 270 gives x 30 and page floor(10*30/300) = 1.
                    float x = w - motionEvent.getX();
                    // a touch at or past either end of the scroller is the section's first or last page
                    int floor = Math.max(0, Math.min(sectionPageCount - 1, (int) Math.floor((sectionPageCount * x) / w)));
                    goToPage(floor);
                }
                return true;
            }
        });

        // The WebView must be set up before the popups so that tlog and the loading view state
        // exist before any later page load.
        initWebview();
        initPopup();

        // getEpub needs an EpubReaderActivity somewhere in this view's context chain, because it
        // dereferences getEpubActivity's result.
        if(getEpub().getConfig().nightMode) {
            webViewContainer.setBackgroundColor(0xFF59636C);
            ctr_loadingView.setBackgroundColor(0xFF59636C);
            pageNumberTv.setTextColor(0xFFF1F1F1);
        }
        else {
            webViewContainer.setBackgroundColor(0xFFF2E4C9);
            ctr_loadingView.setBackgroundColor(0xFFF2E4C9);
            pageNumberTv.setTextColor(0xFF222222);
        }

        return rootView;
    }

    public void setPosition(int position) {
        // Each call reloads the section HTML, even if the position has not changed.
        tlog.split(String.format("setPosition(position: %s) called", position));
        this.position = position;
        loadPage();
    }

    public void setPageListener(EpubPageListener pageListener) {
        this.pageListener = pageListener;
    }

    private void initPopup() {
        popupContentView = LayoutInflater.from(getContext()).inflate(R.layout.epub_popup_selection, null);
        // Measuring with no limits gives the popup a measured size before it is ever shown;
        // computeTextSelectionRect and SelectionChanged depend on that size.
        popupContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        OnClickListener highlightBtnClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                if (id == R.id.yellowHighlight) {
                    highLight(Highlight.HighlightStyle.Yellow);
                } else if (id == R.id.blueHighlight) {
                    highLight(Highlight.HighlightStyle.Blue);
                } else if (id == R.id.greenHighlight) {
                    highLight(Highlight.HighlightStyle.Green);
                } else if (id == R.id.pinkHighlight) {
                    highLight(Highlight.HighlightStyle.Pink);
                } else if (id == R.id.underlineHighlight) {
                    highLight(Highlight.HighlightStyle.Underline);
                }
            }
        };

        OnClickListener commandBtnClick = (view) -> {
            int id = view.getId();
            if (id == R.id.copySelection) {
                // The selected text is read inside the page and comes back through
                // onSelectionCommand with the command name.
                webView.loadUrl("javascript: Android.onSelectionCommand(window.getSelection().toString(), 'copy')");
            } else if (id == R.id.shareSelection) {
                webView.loadUrl("javascript: Android.onSelectionCommand(window.getSelection().toString(), 'share')");
            }
        };

        popupContentView.findViewById(R.id.yellowHighlight).setOnClickListener(highlightBtnClick);
        popupContentView.findViewById(R.id.blueHighlight).setOnClickListener(highlightBtnClick);
        popupContentView.findViewById(R.id.greenHighlight).setOnClickListener(highlightBtnClick);
        popupContentView.findViewById(R.id.pinkHighlight).setOnClickListener(highlightBtnClick);
        popupContentView.findViewById(R.id.underlineHighlight).setOnClickListener(highlightBtnClick);
        popupContentView.findViewById(R.id.copySelection).setOnClickListener(commandBtnClick);
        popupContentView.findViewById(R.id.shareSelection).setOnClickListener(commandBtnClick);
        popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        //// remove highlight popup initialize //
        removeHighlightView = LayoutInflater.from(getContext()).inflate(R.layout.epub_remove_highlight_popup, null);
        removeHighlightView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        removeHighlightPopup = new PopupWindow(removeHighlightView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        removeHighlightView.findViewById(R.id.epubRemoveHighlightBtn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no highlight picked, the tap does nothing and the popup stays open.
                if (selectedHighlightUuid == null || selectedHighlightUuid.length() == 0)
                    return;

                // The uuid is escaped because it is placed inside a single-quoted script string.
                String js = "javascript: removeHighlight('" + escapeJs(selectedHighlightUuid) + "')";
                webView.loadUrl(js);

                removeHighlightPopup.dismiss();
                selectedHighlightUuid = null;

            }
        });
        //// remove highlight popup initialize //
    }

    private void initWebview() {
        tlog = TimeLog.startNew();
        ctr_loadingView.setVisibility(VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // No cache, so each loadDataWithBaseURL call renders the section's current HTML and
        // styling.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A fully transparent background lets the container's day or night colour show behind the
        // text.
        webView.setBackgroundColor(0x00FFFFFF);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);

        // Every @JavascriptInterface method of this class becomes callable from page scripts as
        // Android.<name>.
        webView.addJavascriptInterface(this, "Android");
        // Long presses are consumed and disabled so the WebView's own long-press handling does not
        // run; text selection starts from the delayed selectAction instead.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
               // Stops parent views from taking over the horizontal swipe, so this listener sees
               // the whole gesture.
               view.getParent().requestDisallowInterceptTouchEvent(true);

                // Lift classifies the gesture by horizontal travel and time. Example: down at x
                // 50, up at x 200 gives diff 150 and the next page. Travel under 10 within 100 ms
                // toggles the top bar. Travel under 10 after more than 1000 ms does nothing.
                // Anything else snaps back with changePage(0).
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    MLog.d("[" + position + "]: ACTION_UP");
                    long diffT = System.currentTimeMillis() - preTouchDownTime;
                    float diff = motionEvent.getX() - preX;
                    float absDiff = diff < 0 ? -diff : diff;

                    // Lifting the finger before 700 ms cancels the pending selection start.
                    handler.removeCallbacks(selectAction);


                    // A rightward swipe moves forward because page 0 sits at the far right in this
                    // layout.
                    if (diff > 100) {
                        changePage(1, (int) diff, true);
                    } else if (diff < -100) {
                        changePage(-1, (int) diff, true);
                    } else if (absDiff < 10 && diffT > 1000) {
                        // nothing
                    } else if (absDiff < 10 && diffT < 100) {
                        getEpubActivity().ToggleTopbar();
                    } else
                        changePage(0, (int) diff, true);
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    MLog.d("[" + position + "]: ACTION_MOVE");
                    // In selection mode the move is not consumed, so the WebView handles it.
                    if (isInSelectMode) {
                        return false;
                    }

                    long diffT = System.currentTimeMillis() - preTouchDownTime;
                    float x = motionEvent.getX();
                    float diff = x - preX;
                    float absDiff = diff < 0 ? -diff : diff;

                    // Moving more than 10 px means the user is swiping rather than holding, so
                    // selection should not start.
                    if (absDiff > 10) // if actually scrolled, cancel select-callback
                        handler.removeCallbacks(selectAction);

                    return true;
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    MLog.d("[" + position + "]: ACTION_DOWN");
                    removeHighlightPopup.dismiss();
                    preTouchDownTime = System.currentTimeMillis();
                    preX = motionEvent.getX();
                    // Any new touch clears the current selection inside the page.
                    webView.loadUrl("javascript: clearSelection();");

                    // A touch that begins in selection mode only ends the selection; preX -1 makes
                    // changePage return at once on the matching lift.
                    if (isInSelectMode)
                        preX = -1;

                    handler.removeCallbacks(selectAction);

                    // The point is sent in dp, the same unit the script uses for the coordinates
                    // it returns through SelectionChanged.
                    int x = ScreenUtils.pxToDpCeilInt(motionEvent.getX());
                    int y = ScreenUtils.pxToDpCeilInt(motionEvent.getY());
                    selectAction.setXY(x, y);
                    // Holding still for 700 ms starts selection at the touch point.
                    handler.postDelayed(selectAction, 700);
                    return true;
                }

                return false;
            }
        });
    }

    public void setKeywords(List<String> keywords, boolean doHighlight) {
        // The two lists are compared by size and containment only, so a reordered list counts as
        // unchanged and highlighting is skipped.
        if (this.keywords != null && keywords != null && this.keywords.size() == keywords.size() && keywords.containsAll(this.keywords))
            return;

        this.keywords = keywords;
        if (doHighlight)
            highlightKeywords();
    }

    public void removeSelectCallback() {
        handler.removeCallbacks(selectAction);
    }

    /**
     * Converts the absolute index into a relative step and jumps without animation. It is called
     * from the script and from Java, so it always posts to the UI thread.
     */
    @JavascriptInterface
    public void goToPage(int pageIndex) {
        MLog.d("[" + position + "]: goToPage(" + pageIndex + ") called");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                changePage(pageIndex - EpubPageView.this.pageNum, 0, false);
            }
        });
    }

    @JavascriptInterface
    public void onClearSelection() {
        isInSelectMode = false;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                startHandle.remove();
                endHandle.remove();
                hidePopup();
            }
        });
    }

    @JavascriptInterface
    public void SelectionChanged(float startLeft, float startTop, float startBottom, float endLeft, float endTop, float endBottom) {
        isInSelectMode = true;

        // Script coordinates are in dp relative to the WebView; the container padding is added so
        // the handles are placed in container pixels.
        final int startLeftPx = (int) (ScreenUtils.dpToPx(startLeft) + webViewContainer.getPaddingLeft());
        final int startTopPx = (int) (ScreenUtils.dpToPx(startTop) + webViewContainer.getPaddingTop());
        final int startBottomPx = (int) (ScreenUtils.dpToPx(startBottom) + webViewContainer.getPaddingTop());
        final int endLeftPx = (int) (ScreenUtils.dpToPx(endLeft) + webViewContainer.getPaddingLeft());
        final int endTopPx = (int) (ScreenUtils.dpToPx(endTop) + webViewContainer.getPaddingTop());
        final int endBottomPx = (int) (ScreenUtils.dpToPx(endBottom) + webViewContainer.getPaddingTop());

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                startHandle.show();
                endHandle.show();
                startHandle.setSelPos(startLeftPx, startTopPx, startBottomPx);
                endHandle.setSelPos(endLeftPx, endTopPx, endBottomPx);
                Rect selectionRect = new Rect();
                // When start and end share a top, the selection is on one line, and the rectangle
                // runs from the end handle's left to the start handle's left; otherwise the
                // container padding values are used as bounds.
                selectionRect.left = startTopPx == endTopPx ? endLeftPx : webViewContainer.getPaddingLeft();
                selectionRect.top = startTopPx;
                selectionRect.right = startTopPx == endTopPx ? startLeftPx : webViewContainer.getPaddingRight();
                selectionRect.bottom = endBottomPx;

                // Fills popupRect, which showPopup uses to place the popup.
                computeTextSelectionRect(selectionRect);

                float x = ((webViewContainer.getWidth() - popupContentView.getMeasuredWidth()) / 2);
                float y = startBottomPx + webViewContainer.getY();
                showPopup(x, y);
            }
        });
    }

    public int getPageWidth() {
        return webView.getMeasuredWidth();
    }

    public void changePage(int diffPage, int diffX, boolean smooth) {
        // Moves within the section by diffPage pages, or asks the listener for the neighbouring
        // section when the target is out of range. Example: 5 pages, pageWidthDp 360 at density 2
        // gives 720 px; page 0 scrolls to 720*4 = 2880 and page 4 to 0.
        MLog.d("[" + position + "]: changPage(diffPage: " + diffPage + ", diffX: " + diffX + ", smooth: " + smooth + ") called");
        // Page turns are ignored while text is selected, and for a gesture that began in selection
        // mode.
        if (isInSelectMode)
            return;

        if (preX < 0)
            return;

        int currentPage = pageNum;
        int newPage = pageNum + diffPage;

        MLog.d("[" + position + "]: currentPage: " + currentPage);
        MLog.d("[" + position + "]: newPageIndex: " + newPage);
        MLog.d("[" + position + "]: sectionPageCount: " + sectionPageCount);

        // Before the first page, the previous section is requested and pageNum is left unchanged.
        if (newPage < 0) {
            if (pageListener != null)
                pageListener.prePage();
            return;
        }
        // Past the last page, the next section is requested in the same way.
        if (newPage >= sectionPageCount) {
            int i = sectionPageCount - 1;
            if (pageListener != null)
                pageListener.nextPage();
            return;
        }


        newPage = pageNum + (newPage - pageNum);
        this.pageNum = newPage;
        int pageWidth = ScreenUtils.dpToPxInt(pageWidthDp);
        // Pages are mirrored: scrollX falls as the page index grows, which puts the first page at
        // the right edge.
        int scrollX = pageWidth * (sectionPageCount - pageNum - 1);

        if (smooth) {
            int startX = webView.getScrollX();
            int destX = scrollX;

            MLog.d(String.format("webView smoothly scrolled from %1$s to %2$s for width %3$s"
                    , ScreenUtils.pxToDp(startX)
                    , ScreenUtils.pxToDp(destX)
                    , ScreenUtils.pxToDp(pageWidth)));

            // Animates the WebView's scrollX property over the activity's page-turn duration.
            ObjectAnimator animation = ObjectAnimator.ofInt(webView, "scrollX", startX, destX);
            animation.setDuration(EpubReaderActivity.EPUB_PAGE_TURN_DURATION);
            animation.start();
        } else {
            MLog.d(String.format("webView not smoothly scrolled to %1$s for width %2$s"
                    , ScreenUtils.pxToDp(scrollX)
                    , ScreenUtils.pxToDp(pageWidth)));
            webView.scrollTo(scrollX, 0);
        }

        onPageChanged(pageNum);

        // The loading cover is removed 50 ms after the scroll starts, so the first page is already
        // in place when it shows.
        uiHandler.postDelayed(() -> ctr_loadingView.setVisibility(GONE), 50);
    }

    private void setPageNumber(int pageNum) {
        MLog.d(String.format("setPageNumber(pageNum: %s) called", pageNum));
        this.pageNum = pageNum;
    }

    public EpubReaderActivity getEpubActivity() {
        // Unwraps nested ContextWrappers until it finds the reader activity; it returns null if
        // the chain has none.
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof EpubReaderActivity)
                return (EpubReaderActivity) context;

            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public EpubInfo getEpub() {
        return getEpubActivity().epubInfo;
    }

    public void loadPage() {
        MLog.d("[" + position + "]: loadPage() called");
        try {
            // The resource path with .xhtml changed to .html becomes the base URL, so relative
            // links and images in the section resolve against its own folder.
            String page = getEpub().GetPageHtml(position);

            int keywordCount = 0;
            if (keywords != null)
                keywordCount = keywords.size();
            String p = getEpub().getResourcePath(position);
            p = p.replace(".xhtml", ".html");

            webView.loadDataWithBaseURL("file://" + p, page, "text/html", getEpub().getResource(position).getInputEncoding(), null);
        } catch (Exception e) {
            Log.d("epubreader", "loadPage", e);
            e.printStackTrace();
        }

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {


        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleDownX = motionEvent.getX();
                handleDownY = motionEvent.getY();
                break;

            case MotionEvent.ACTION_UP:
                return changeSelection(view,motionEvent.getX(), motionEvent.getY(), true);

            case MotionEvent.ACTION_MOVE:
                return changeSelection(view,motionEvent.getX(), motionEvent.getY(), false);
        }

        return true;
    }

    private boolean changeSelection(View handle, float currentX, float currentY, boolean isFinal){
        // The handle is identified by comparing view ids with the end handle's view.
        boolean isEnd = endHandle.view.getId() == handle.getId();
        TextSelectionHandle currentHandle = isEnd ? endHandle : startHandle;

        Point point = currentHandle.getPosition();

        // New position = handle position + finger travel since down. Example: handle at (400,300),
        // down at (20,30), now at (50,30) gives (430,300).
        int x = (int) (point.x + currentX - handleDownX);
        int y = (int) (point.y + currentY - handleDownY);

        // A rejected position leaves the handle where it is and returns false, so the event is not
        // consumed.
        if (!currentHandle.isValidPosition(x, y, currentHandle.isLeftHandle() ? startHandle : endHandle)) {
            return false;
        }

        // Allowed area is the WebView interior. The end handle may go one handle width past the
        // left edge, the start handle past the right edge, and both one handle height below the
        // bottom.
        int minX = webView.getPaddingLeft();
        int maxX = webView.getWidth() - webView.getPaddingRight();
        int minY = webView.getPaddingTop();
        int maxY = webView.getHeight() - webView.getPaddingBottom();

        if (isEnd) {
            minX = minX - endHandle.getWidth();
            maxY = maxY + endHandle.getHeight();
        } else {
            maxX = maxX + startHandle.getWidth();
            maxY = maxY + startHandle.getHeight();

        }

        if (x < minX || x > maxX) {
            return false;
        }
        if (y < minY || y > maxY) {
            return false;
        }

        currentHandle.setPosition(x, y);
        // Converted back to dp relative to the WebView, the unit the page script expects.
        int xDp = ScreenUtils.pxToDpCeilInt(x - webViewContainer.getPaddingLeft());
        int yDp = ScreenUtils.pxToDpCeilInt(y - webViewContainer.getPaddingTop());


        if (isEnd) {
            // The end handle's width is added so the script gets the handle's right side rather
            // than its left.
            xDp += ScreenUtils.pxToDpCeilInt(endHandle.getWidth());
            webView.loadUrl("javascript: changeEndSelection(" + xDp + ", " + yDp + ", " + (isFinal ? "true" : "false") + ")");
        } else {
            webView.loadUrl("javascript: changeStartSelection(" + xDp + ", " + yDp + ", " + (isFinal ? "true" : "false") + ")");
        }

        return true;

    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    public void changeConfig(EpubConfig newConfig) {

        if(newConfig.nightMode) {
            webViewContainer.setBackgroundColor(0xFF59636C);
            ctr_loadingView.setBackgroundColor(0xFF59636C);
            pageNumberTv.setTextColor(0xFFF1F1F1);
        }
        else {
            webViewContainer.setBackgroundColor(0xFFF2E4C9);
            ctr_loadingView.setBackgroundColor(0xFFF2E4C9);
            pageNumberTv.setTextColor(0xFF222222);
        }

        String js = "javascript: changeConfig(" + newConfig.toJson() + ");";
        webView.loadUrl(js);
    }

    public void forceRedrawWebview() {
        webView.loadUrl("javascript: forceRedraw();");
    }

    // region javascript callbacks

    @JavascriptInterface
    public void onLoadCompleted(final int pageCount, final int pageIndex, final int scrollMultiplier, final int pageWidth) {
        // Records the section layout reported by the page script once it has laid out the pages.
        // Five ms later it either highlights keywords, which leads to onSearchHighlightEnds, or
        // opens page 0, or the last page when startFromLastPage is set and the multiplier is
        // negative.
        MLog.d(String.format("onLoadCompleted(pageCount: %1$s, pageIndex: %2$s, scrollMultiplier: %3$s, pageWidth: %4$s) called"
                , pageCount
                , pageIndex
                , scrollMultiplier
                , pageWidth));
        this.sectionPageCount = pageCount;
        this.pageNum = pageIndex;
        this.scrollMultiplier = scrollMultiplier;
        this.pageWidthDp = pageWidth;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MLog.d("[" + position + "]: run() called");
                setPageNumber(pageNum);
                if (keywords != null && keywords.size() > 0)
                    highlightKeywords();
                else
                    goToPage(startFromLastPage && scrollMultiplier < 0 ? pageCount-1 : 0);
            }
        }, 5);
    }

    @JavascriptInterface
    public void onHighlightClicked(String uuid, int top, int left) {

        // Script dp coordinates are turned into container pixels, as in SelectionChanged.
        final int leftPx = (int) (ScreenUtils.dpToPx(left) + webViewContainer.getPaddingLeft());
        final int topPx = (int) (ScreenUtils.dpToPx(top) + webViewContainer.getPaddingTop());
        disableTap = true;
        selectedHighlightUuid = uuid;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int xPos = leftPx;
                int yPos = topPx;

                // Keeps the remove popup at least 10 px inside the right edge. Example: width
                // 1080, popup 200, leftPx 950 gives 1150 > 1070, so xPos becomes 870.
                if (leftPx + removeHighlightView.getWidth() > webViewContainer.getWidth() - 10)
                    xPos = webViewContainer.getWidth() - removeHighlightView.getWidth() - 10;

                removeHighlightPopup.dismiss();
                removeHighlightPopup.setClippingEnabled(false);
                removeHighlightPopup.showAtLocation(webViewContainer, Gravity.NO_GRAVITY, xPos, yPos);
            }
        });

    }

    @JavascriptInterface
    public void onPageChanged(int page) {
        // The script reports the page through this method, and changePage also calls it after a
        // Java-driven move, so pageNum stays in step either way.
        setPageNumber(page);
    }
    // endregion

    // region Selection
    public void showPopup(float startX, float startY) {
        // Dismissing first lets a repeated call move an open popup; clipping is turned off so the
        // popup may extend past the window edge.
        popupWindow.dismiss();
        popupWindow.setClippingEnabled(false);
        popupWindow.showAtLocation(webViewContainer, Gravity.NO_GRAVITY, popupRect.left, popupRect.top);
    }

    private void computeTextSelectionRect(Rect currentSelectionRect) {
        // Places the popup above the selection if it fits, else below the selection and handles,
        // else below the start handle. Example: selection top 300 and popup height 120 give top
        // 180; a selection top of 80 would not fit above.
        int popupWidth = popupContentView.getMeasuredWidth();
        int popupHeight = popupContentView.getMeasuredHeight();

        int[] loc = new int[2];
        webViewContainer.getLocationOnScreen(loc);

        Rect viewportRect = new Rect();
        viewportRect.left = 0;
        viewportRect.top = 0;
        viewportRect.right = webViewContainer.getWidth();
        viewportRect.bottom = viewportRect.top + webViewContainer.getHeight();

        int handleHeight = Math.max(startHandle.getHeight(), endHandle.getHeight());


        // The popup is shifted left when its right side would pass the viewport.
        popupRect.left = (currentSelectionRect.left + popupWidth > viewportRect.right) ?
                viewportRect.right - popupWidth : // shift left
                currentSelectionRect.left;        // align left border to selection left border

        if (currentSelectionRect.top - popupHeight > viewportRect.top) {
            popupRect.top = currentSelectionRect.top - popupHeight;
        } else if (currentSelectionRect.bottom + popupHeight + handleHeight < viewportRect.bottom) {
            popupRect.top = currentSelectionRect.bottom + handleHeight + 10;
        } else {
            popupRect.top = startHandle.bottom + handleHeight + 10;
        }
        // The rectangle is built in container coordinates, so the container's screen y is added
        // before showAtLocation uses it.
        popupRect.top += loc[1];

        popupRect.right = popupRect.left + popupWidth;
        popupRect.bottom = popupRect.top + popupHeight;
    }

    public void hidePopup() {
        popupWindow.dismiss();
    }
    // endregion

    // region Highlight
    public void highLight(Highlight.HighlightStyle highlightStyle) {
        // The page script wraps the current selection using the CSS class that matches the style.
        String js = "javascript: highlightSelection('" + Highlight.HighlightStyle.classForStyle(highlightStyle) + "')";
        webView.loadUrl(js);
    }

    public Rect getWebviewRect() {
        // WebView bounds in container coordinates: the container's padding offset plus the WebView
        // size.
        Rect r = new Rect();
        r.left = webViewContainer.getPaddingLeft();
        r.top = webViewContainer.getPaddingTop();
        r.right = r.left + webView.getWidth();
        r.bottom = r.top + webView.getHeight();
        return r;
    }
    //endregion

    // region ISearch
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    // escapes a value placed inside a single-quoted javascript string
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped so the added escapes are not doubled
        // again. Example: it's becomes it\'s, and a\b becomes a\\b.
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public void highlightKeywords() {
        // Builds a script array literal. Example: a and b give ['a','b']; a null or empty list
        // sends [''], one empty string.
        String k = "";
        if (this.keywords != null && this.keywords.size() != 0) {
            List<String> escaped = new ArrayList<>();
            for (String keyword : this.keywords)
                escaped.add(escapeJs(keyword));
            k = StringUtils.join(escaped, "','");
        }

        MLog.d("[" + position + "]: ---------------------=========== kkk: " + k);
        webView.loadUrl("javascript: highlightKeywords(['" + k + "'])");
    }

    public void search(String keyword) {
        // The script runs the search; results come back through onSearchCompleted and
        // onGoToResult.
        webView.loadUrl("javascript: find('" + escapeJs(keyword) + "');");
    }

    public void FindNext() {
        webView.loadUrl("javascript: nextResult();");
    }

    public void FindPre() {
        webView.loadUrl("javascript: preResult();");
    }

    @Override
    public void goToResult(int resultIndex) {
        webView.loadUrl("javascript: goToResult(" + resultIndex + ");");
    }

    public void endSearch() {
        webView.loadUrl("javascript: clearSearch();");
    }

    @JavascriptInterface
    public void onGoToResult(final int page, final int resultIndex, final int resultCount) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null)
                    searchListener.onGotoResult(page, resultIndex, resultCount);
                goToPage(page);
                ctr_loadingView.setVisibility(GONE);
            }
        });
    }

    @JavascriptInterface
    public void onSearchCompleted(final int resultCount, String keyword) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null)
                    searchListener.onSearchCompleted(resultCount, keyword);
            }
        });
    }

    @JavascriptInterface
    public void onSearchHighlightCleared() {
        keywordsHighlighted = false;
    }

    @JavascriptInterface
    public void onSearchHighlightEnds() {
        keywordsHighlighted = true;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getEpubActivity().forceGoToResultOfSectionIndex == position && getEpubActivity().forceGoToResultIndex >= 0) {
                    goToResult(getEpubActivity().forceGoToResultIndex);
                    getEpubActivity().forceGoToResultIndex = -1;
                    getEpubActivity().forceGoToResultOfSectionIndex = -1;
                }

                if (searchHighlightCompleted != null) {
                    // The page is passed back so the listener can tell which section finished.
                    searchHighlightCompleted.onSearchHighlightCompleted(EpubPageView.this);
                }
                ctr_loadingView.setVisibility(GONE);
            }
        }, 50);

    }

    // endregion

    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Page console output goes to the log with the section position; returning true marks the
         * message as handled.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            MLog.d("[" + position + "]: console [" + position + "]: " + consoleMessage.message());
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * Only logs navigation events; loading behaviour is left to the default WebViewClient.
     */
    private class MyWebClient extends WebViewClient {
        public MyWebClient() {
            super();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            MLog.d(String.format("shouldOverrideUrlLoading() called, url: %s", request.getUrl()));

            return super.shouldOverrideUrlLoading(view, request);
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MLog.d(String.format("onPageStarted() called, url: %s", url));
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView myWebView, String url) {
            MLog.d(String.format("onPageFinished() called, url: %s", url));

            super.onPageFinished(myWebView, url);
        }

    }

    @JavascriptInterface
    public void onWebviewScroll(int pageNumber) {
        MLog.d(String.format("onWebviewScroll(pageNumber: %s) called", pageNumber));
        uiHandler.post(() -> {
            int pageCount = getEpub().getPageCount();
            if (pageCount == 0)
                return;
            String txt = pageNumber + " از " + getEpub().getPageCount();
            pageNumberTv.setText(TextUtils.toPersianNumeric(txt));
        });
    }

    @JavascriptInterface
    public void onSelectionCommand(String text, String command) {
        uiHandler.post(() -> {
            if ("copy".equals(command)) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("کتابخوان", text);
                clipboard.setPrimaryClip(clip);
                hidePopup();
                Toast.makeText(getContext(), "متن انتخاب شده کپی شد", Toast.LENGTH_SHORT).show();
            } else if ("share".equals(command)) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "کتابخوان");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                hidePopup();
                getContext().startActivity(Intent.createChooser(sendIntent, "اشتراک با ..."));
            }
        });
    }
}
