/*
 * Shows one EPUB section in a WebView and lets the page script and Java drive each other. Java
 * calls script functions with loadUrl("javascript: ...") to load, page, select, highlight and
 * search. The script calls back through this fragment, registered as "Android", on a non-UI
 * thread, and each callback posts its view work to uiHandler. Pages run horizontally right to
 * left, so changePage turns the zero-based pageNum into a scrollX measured from the right end.
 * Touch handlers sort gestures into swipes, edge taps, centre taps and a 700 ms hold that runs
 * selectAction; while select mode is on, page turns are blocked.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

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
import ir.ac.zaldato.epubreader.widget.MWebView;
import ir.misalia.tools.MLog;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.StringUtils;
import ir.misalia.tools.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ISearch so the reader can run find, next and previous inside this section. onTouch
 * here serves the two selection handle views, because each TextSelectionHandle is built with this
 * fragment as its listener.
 */
public class EpubPageFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, ISearch {

    public MWebView webView;
    /**
     * Number of horizontal pages in the section, set by the script in onLoadCompleted; it stays 0
     * until then.
     */
    public int sectionPageCount;

    /**
     * Section index from the arguments; it selects the HTML in loadPage and is matched against the
     * activity's pending search result.
     */
    public int position;
    /**
     * Zero-based page inside the section; page 0 sits at the right end of the scrollable content.
     */
    public int pageNum;

    public SearchHighlightCompleted searchHighlightCompleted;
    public SearchListener searchListener;


    //region CTR's
    private TextView pageNumberTv;
    private View epubPageScroller;
    private View epubPageScrollerIndicator;
    //endregion
    View webViewContainer;
    View removeHighlightView;
    private View popupContentView;
    private View ctr_loadingView;

    /**
     * Search terms to highlight; null if the arguments bundle holds no list under "keywords".
     */
    private List<String> keywords;

    /**
     * Runnable posted 700 ms after a touch down and cancelled by movement or lift; it starts
     * selection at the stored dp point.
     */
    WebViewSelectAction selectAction;
    TextSelectionHandle startHandle, endHandle;
    /**
     * Set by the script through SelectionChanged and cleared by onClearSelection; while true,
     * changePage does nothing.
     */
    boolean isInSelectMode = false;
    /**
     * Set by onHighlightClicked so that an edge tap already waiting 100 ms does not also turn the
     * page.
     */
    boolean disableTap = false;
    Rect selectionRect;

    /**
     * Touch point inside a handle view at ACTION_DOWN; later moves are measured as offsets from
     * it.
     */
    double handleDownX, handleDownY;

    /**
     * Empty windows, so dismiss calls made before initPopup do not hit null; initPopup replaces
     * both.
     */
    PopupWindow popupWindow = new PopupWindow();
    PopupWindow removeHighlightPopup = new PopupWindow();
    EpubPageListener pageListener;


    /**
     * Both handlers bind to the looper of the thread that builds the fragment. handler holds the
     * long-press and tap runnables, and uiHandler takes work posted from script callbacks.
     */
    Handler handler = new Handler();

    private double preTouch = 0;
    Handler uiHandler = new Handler();
    /**
     * Screen placement of the selection popup, written by computeTextSelectionRect and read by
     * showPopup.
     */
    Rect popupRect = new Rect();
    /**
     * Highlight picked in onHighlightClicked; the remove button deletes it and then clears this
     * field.
     */
    String selectedHighlightUuid = null;

    /**
     * X at the last touch down; it is set to -1 when the down comes during select mode, and
     * changePage returns early until the next down.
     */
    float preX = 0;
    long preTouchDownTime = 0;

    public EpubPageFragment() {
        // Starts with an empty list, so keywords is non-null unless getArgs replaces it with null.
        keywords = new ArrayList<>();
    }

    /**
     * True between the script reporting that keyword highlighting ended and reporting that it was
     * cleared.
     */
    public boolean keywordsHighlighted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_page_content, container, false);
        webView = rootView.findViewById(R.id.webView);
        webViewContainer = rootView.findViewById(R.id.readerWebViewContainer);
        ctr_loadingView = rootView.findViewById(R.id.epubPageLoading);

        // The select action runs script against this WebView at the point given by setXY.
        selectAction = new WebViewSelectAction(webView);

        // The right handle view becomes the start handle and the left one the end handle, as in
        // right-to-left text where a selection starts on the right.
        startHandle = new TextSelectionHandle(rootView.findViewById(R.id.handle_right), this);
        endHandle = new TextSelectionHandle(rootView.findViewById(R.id.handle_left), this);

        pageNumberTv = rootView.findViewById(R.id.epub_pageNumber);
        epubPageScroller = rootView.findViewById(R.id.epubPageScroller);
        epubPageScrollerIndicator = rootView.findViewById(R.id.epubPageScrollerIndicator);

        // Dragging along the scroller bar jumps straight to the page under the finger.
        epubPageScroller.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    // the scroller runs right-to-left; a touch at or past either end is the first or last page
                    int epubPageScrollerWidth = epubPageScroller.getWidth();
                    // Mirrors x because page 0 is at the right end. Example: width 400, 10 pages,
                    // touch at 380 gives x 20 and floor(10*20/400) = 0; touch at 0 gives 10, which
                    // is clamped to 9.
                    float x = epubPageScrollerWidth - event.getX();
                    int position = Math.max(0, Math.min(sectionPageCount - 1, (int) Math.floor(sectionPageCount * x / epubPageScrollerWidth)));
                    // goToPage posts the jump, which becomes a relative changePage with no
                    // animation.
                    goToPage(position);
                }
                // Consuming the down keeps MOVE events coming to this listener.
                return true;
            }
        });


        // Order matters: position must be read before loadPage uses it, and the JavaScript
        // interface must be registered before the page loads so the script can report back.
        getArgs();
        initWebview();
        initPopup();
        loadPage();
        return rootView;
    }

    void getArgs() {
        Bundle extra = getArguments();
        if (extra != null) {
            position = extra.getInt("position");
            // Replaces the list, possibly with null; every later use checks for null.
            keywords = extra.getStringArrayList("keywords");
        }
    }

    private void initPopup() {
        popupContentView = LayoutInflater.from(getContext()).inflate(R.layout.epub_popup_selection, null);
        // Measuring with UNSPECIFIED gives the popup a measured size before it is shown, which
        // computeTextSelectionRect needs for clamping.
        popupContentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Each colour button applies its style to the current selection.
        View.OnClickListener btnClick = new View.OnClickListener() {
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
        popupContentView.findViewById(R.id.yellowHighlight).setOnClickListener(btnClick);
        popupContentView.findViewById(R.id.blueHighlight).setOnClickListener(btnClick);
        popupContentView.findViewById(R.id.greenHighlight).setOnClickListener(btnClick);
        popupContentView.findViewById(R.id.pinkHighlight).setOnClickListener(btnClick);
        popupContentView.findViewById(R.id.underlineHighlight).setOnClickListener(btnClick);

        popupWindow = new PopupWindow(popupContentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


        removeHighlightView = LayoutInflater.from(getContext()).inflate(R.layout.epub_remove_highlight_popup, null);
        removeHighlightView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        removeHighlightPopup = new PopupWindow(removeHighlightView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Removes the highlight chosen in onHighlightClicked.
        removeHighlightView.findViewById(R.id.epubRemoveHighlightBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no chosen highlight the click does nothing and the popup stays open.
                if (selectedHighlightUuid != null && selectedHighlightUuid.length() != 0) {
                    // The uuid comes from the script and goes inside a single-quoted string, so it
                    // is escaped.
                    webView.loadUrl("javascript: removeHighlight('" + escapeJs(selectedHighlightUuid) + "')");
                    removeHighlightPopup.dismiss();
                    selectedHighlightUuid = null;
                }
            }
        });

    }

    private void initWebview() {
        // The loading overlay stays until onLoadCompleted hides it.
        ctr_loadingView.setVisibility(View.VISIBLE);
        // JavaScript is required for every javascript: call here and for the callbacks into this
        // fragment.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        // disable caching
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Alpha 0 makes the WebView background transparent.
        webView.setBackgroundColor(0x00FFFFFF);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // Exposes this fragment's @JavascriptInterface methods to the page as window.Android.
        webView.addJavascriptInterface(this, "Android");

        // Consuming and disabling long clicks stops the WebView's own selection; selection comes
        // from selectAction and the script instead.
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
            public boolean onTouch(View v, MotionEvent event) {
                // On lift the gesture is sorted by horizontal travel and by time since the down.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final long diffTime = System.currentTimeMillis() - preTouchDownTime;
                    final float diffX = event.getX() - preX;
                    float diffXabs = diffX < 0 ? -diffX : diffX;
                    // Any lift cancels a long press that has not fired yet.
                    handler.removeCallbacks(selectAction);
                    // A drag of more than 100 px to the right goes forward one page, and one to
                    // the left goes back, in line with right-to-left paging.
                    if (diffX > 100) {
                        changePage(+1, (int) diffX, true);
                    } else if (diffX < -100) {
                        changePage(-1, (int) diffX, true);
                    } else if (diffXabs < 10 && diffTime > 1000) {
                        // long press: handled by selectAction
                    } else {

                        // Quick taps (under 10 px and 100 ms) in the left 30% go forward after 100
                        // ms, and in the right 30% go back. Example: width 1000, tap at 250 goes
                        // forward, at 800 goes back, at 500 toggles the top bar. The delay gives
                        // onHighlightClicked time to set disableTap.
                        if (diffXabs < 10 && diffTime < 100 && event.getX() < webView.getWidth() * (0.3)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disableTap) {
                                        changePage(+1, (int) diffX, true);
                                    }
                                    // Resets the flag whether or not the page turned, so the next
                                    // tap works.
                                    disableTap = false;

                                }
                            }, 100);
                        } else if (diffXabs < 10 && diffTime < 100 && event.getX() > webView.getWidth() * (.7)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!disableTap) {
                                        changePage(-1, (int) diffX, true);
                                    }
                                    disableTap = false;

                                }
                            }, 100);
                        } else if ((diffXabs < 10 && diffTime < 100)) {
                            ((EpubReaderActivity) getActivity()).ToggleTopbar();
                        } else {
                            // Small drags (10 to 100 px) and slower taps animate back to the
                            // current page.
                            changePage(0, (int) diffX, true);
                        }
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // In select mode the move is left to the WebView.
                    if (isInSelectMode) {
                        return false;
                    }
                    final long diffTime = System.currentTimeMillis() - preTouchDownTime;
                    final float diffX = event.getX() - preX;
                    float diffXabs = diffX < 0 ? -diffX : diffX;
                    // Moving more than 10 px turns the press into a drag, so the long-press
                    // selection is cancelled.
                    if (diffXabs > 10) {
                        handler.removeCallbacks(selectAction);
                    }
                    // Consuming the move keeps the WebView from scrolling by itself; paging
                    // happens only through changePage on lift.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new touch closes the remove-highlight popup and clears any selection in
                    // the page.
                    removeHighlightPopup.dismiss();
                    preTouchDownTime = System.currentTimeMillis();
                    preX = event.getX();
                    webView.loadUrl("javascript: clearSelection();");
                    if (isInSelectMode) {
                        preX = -1;
                    }
                    handler.removeCallbacks(selectAction);
                    // The script takes dp coordinates, the same unit that comes back in
                    // SelectionChanged and onHighlightClicked.
                    int x = ScreenUtils.pxToDpCeilInt(event.getX());
                    int y = ScreenUtils.pxToDpCeilInt(event.getY());
                    selectAction.setXY(x, y);
                    handler.postDelayed(selectAction, 700);
                } else {
                    return false;
                }
                // Returning false lets the WebView see the down as well.
                return false;
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Assumes the host is EpubReaderActivity; getEpubActivity casts it.
        EpubReaderActivity activity = getEpubActivity();
        if (activity != null) {
            pageListener = activity;
        }
    }

    /**
     * for search result
     *
     * @param keys
     */
    public void setKeywords(List<String> keys) {
        // Skips a reload when the new list has the same size and holds every current term, so a
        // reordered list such as ["b","a"] against ["a","b"] changes nothing. A null list clears
        // the highlights by sending [''].
        if (keywords != null && keys != null && keywords.size() == keys.size() && keys.containsAll(keywords)) {
            return;
        }
        this.keywords = keys;
        highlightKeywords();
    }

    public void removeSelectCallback() {
        // For callers outside this class that need to cancel a pending long-press selection.
        handler.removeCallbacks(selectAction);
    }

    @JavascriptInterface
    public void goToPage(final int pageNum) {
        // The script calls this off the UI thread, so the jump is posted. The absolute page is
        // turned into a step from the current page, with no animation.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                changePage(pageNum - EpubPageFragment.this.pageNum, 0, false);
            }
        });
    }

    @JavascriptInterface
    public void onClearSelection() {
        // Set at once on the calling thread so changePage sees it; the view work runs later on the
        // UI thread.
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

        // Converted to px and shifted by the container padding, so the handles land in container
        // coordinates.
        final int startLeftPx = (int) (ScreenUtils.dpToPx(startLeft) + webViewContainer.getPaddingLeft());
        final int startTopPx = (int) (ScreenUtils.dpToPx(startTop) + webViewContainer.getPaddingTop());
        final int startBottomPx = (int) (ScreenUtils.dpToPx(startBottom) + (webViewContainer.getPaddingTop()));

        final int endLeftPx = (int) (ScreenUtils.dpToPx(endLeft) + webViewContainer.getPaddingLeft());
        final int endTopPx = (int) (ScreenUtils.dpToPx(endTop) + webViewContainer.getPaddingTop());
        final int endBottomPx = (int) (ScreenUtils.dpToPx(endBottom) + (webViewContainer.getPaddingTop()));

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                startHandle.show();
                endHandle.show();
                startHandle.setSelPos(startLeftPx, startTopPx, startBottomPx);
                endHandle.setSelPos(endLeftPx, endTopPx, endBottomPx);

                Rect rect = new Rect();
                // On one line (equal tops) the rect runs from the end's left to the start's left,
                // since the end lies to the left in right-to-left text; across lines the container
                // padding values are used instead.
                rect.left = (startTopPx == endTopPx) ? endLeftPx : webViewContainer.getPaddingLeft();
                rect.top = startTopPx;
                rect.right = (rect.top == endTopPx) ? startLeftPx : webViewContainer.getPaddingRight();
                rect.bottom = endBottomPx;

                computeTextSelectionRect(rect);
                float y = startBottomPx + webViewContainer.getY();
                float x = (webViewContainer.getWidth() - popupContentView.getMeasuredWidth()) / 2;
                showPopup(x, y);
            }
        });
    }

    public int getPageWidth() {
        // One page is as wide as the WebView, so page n starts at a multiple of this width.
        return webView.getMeasuredWidth();
    }

    /**
     * Moves by transitionPage pages within the section; stepping past either end clamps the page
     * and asks the listener for the previous or next section. Example: 5 pages, width 1000, page 1
     * plus 1 gives page 2 and scrollX (5-2-1)*1000 = 2000; from page 4, plus 1 clamps to 4 and
     * calls nextPage().
     */
    public void changePage(int transitionPage, int pixelOffset, boolean checkParent) {
        MLog.d("---------------- changPage called: " + transitionPage);
        if (isInSelectMode)
            return;
        // A down that arrived during select mode leaves preX at -1, which blocks page turns until
        // the next down.
        if (preX < 0) return;
        int oldPageNum = pageNum;
        int newPageNum = pageNum + transitionPage;

        if (newPageNum < 0) {
            newPageNum = 0;
            if (pageListener != null) {
                pageListener.prePage();
            }
        } else if (newPageNum >= sectionPageCount) {
            newPageNum = sectionPageCount - 1;
            if (pageListener != null) {
                pageListener.nextPage();
            }
        }
        // Same as pageNum = newPageNum.
        pageNum += newPageNum - pageNum;

        // pages are laid out right-to-left
        int scrollPos = ((sectionPageCount - pageNum - 1) * getPageWidth());
        int to = ((sectionPageCount - oldPageNum - 1) * getPageWidth()) - pixelOffset;

        // Gestures animate scrollX over EPUB_PAGE_TURN_DURATION; jumps from the scroller, search
        // or script set it at once.
        if (checkParent) {
            ObjectAnimator anim = ObjectAnimator.ofInt(webView, "scrollX", webView.getScrollX(), scrollPos);
            anim.setDuration(EpubReaderActivity.EPUB_PAGE_TURN_DURATION);
            anim.start();
        } else {
            webView.setScrollX(scrollPos);
        }
        // Posts the label and indicator update to the UI queue.
        onPageChanged(pageNum);
    }

    private void setPageNumber(int num) {
        pageNum = num;
        // Shows a 1-based page, the page count and the section index, e.g. page 2 of 5 in section
        // 3 is "3 / 5 -> 3" before digit conversion.
        String pageNumberStr = "" + (pageNum + 1) + " / " + sectionPageCount;
        pageNumberStr = pageNumberStr + " -> " + position;
        pageNumberTv.setText(TextUtils.toPersianNumeric(pageNumberStr));

        ViewGroup.LayoutParams layoutParams = epubPageScrollerIndicator.getLayoutParams();
        // Indicator width grows with the page index. Example: scroller 400 px, page 2 of 5 gives
        // 160 px, and page 0 gives 0.
        layoutParams.width = (int) ((epubPageScroller.getWidth() * (float) num) / sectionPageCount);
        epubPageScrollerIndicator.setLayoutParams(layoutParams);
    }

    public EpubReaderActivity getEpubActivity() {
        return (EpubReaderActivity) getActivity();
    }

    public EpubInfo getEpub() {
        return getEpubActivity().epubInfo;

    }

    public void loadPage() {
        try {
            String data = getEpub().GetPageHtml(position);
            int keywordsSize = keywords != null ? keywords.size() : 0;
            webView.loadDataWithBaseURL("file://" + getEpub().getResourcePath(position), data, "text/html", getEpub().getResource(position).getInputEncoding(), null);
        } catch (Exception e) {
            // Any failure is logged and swallowed; the fragment stays in whatever state the
            // WebView was in.
            Log.d("epubreader", "loadPage", e);
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Handles touches on the two selection handle views: a down stores the grab point, and a
        // move or lift drags the handle, with the lift marking the selection as done.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                handleDownX = motionEvent.getX();
                handleDownY = motionEvent.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                return changeSelection(view, motionEvent.getX(), motionEvent.getY(), false);
            }
            case MotionEvent.ACTION_UP: {
                return changeSelection(view, motionEvent.getX(), motionEvent.getY(), true);
            }
        }
        return true;
    }

    private boolean changeSelection(View view, float x, float y, boolean selectionDone) {
        // The handle is found by comparing view ids with the end handle's view.
        boolean isMovingEnd = endHandle.view.getId() == view.getId();
        TextSelectionHandle handle = isMovingEnd ? endHandle : startHandle;

        Point position = handle.getPosition();
        // New handle position is its current position plus the drag offset. Example: handle at
        // (200,300), grabbed at (10,20), moved to (25,20), gives (215,300).
        int nx = (int) (position.x + x - handleDownX);
        int ny = (int) (position.y + y - handleDownY);

        // The handle class may veto the position against the handle chosen by isLeftHandle; a veto
        // leaves everything unchanged.
        if (!handle.isValidPosition(nx, ny, (handle.isLeftHandle() ? startHandle : endHandle))) {
            return false;
        }

        // Allowed area is the WebView's padded content. The end handle may go one handle-width
        // further left and the start handle one further right, and both may drop one handle-height
        // below the bottom.
        int left = webView.getPaddingLeft();
        int right = webView.getWidth() - webView.getPaddingRight();
        int top = webView.getPaddingTop();
        int bottom = webView.getHeight() - webView.getPaddingBottom();
        if (isMovingEnd) {
            left = left - endHandle.getWidth();
            bottom = bottom + endHandle.getHeight();
        } else {
            right = right + startHandle.getWidth();
            bottom = bottom + startHandle.getHeight();
        }
        if (nx < left || nx > right || ny < top || ny > bottom) {
            return false;
        }

        handle.setPosition(nx, ny);

        // Converted back to dp relative to the container's content, the unit the script expects.
        int xDp = ScreenUtils.pxToDpCeilInt(nx - webViewContainer.getPaddingLeft());
        int yDp = ScreenUtils.pxToDpCeilInt(ny - webViewContainer.getPaddingTop());

        if (isMovingEnd) {
            // The end handle's x is moved right by its own width, matching the extra room it is
            // given on the left.
            xDp = xDp + ScreenUtils.pxToDpCeilInt(endHandle.getWidth());
            webView.loadUrl("javascript: changeEndSelection(" + xDp + ", " + yDp + ", " + (selectionDone ? "true" : "false") + ")");
        } else {
            webView.loadUrl("javascript: changeStartSelection(" + xDp + ", " + yDp + ", " + (selectionDone ? "true" : "false") + ")");
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    public void changeConfig(EpubConfig config) {
        String json = config.toJson();
        // The JSON is put into the call as a literal, so toJson must produce a valid JavaScript
        // expression.
        webView.loadUrl("javascript: changeConfig(" + json + ");");
    }

    @JavascriptInterface
    public void onLoadCompleted(int sectionPageCount, int pageNum) {
        // Counts are stored at once on the calling thread. The UI work waits 300 ms, then hides
        // the loading view, shows the page number and reapplies any keywords.
        this.sectionPageCount = sectionPageCount;
        this.pageNum = pageNum;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ctr_loadingView.setVisibility(View.GONE);
                setPageNumber(EpubPageFragment.this.pageNum);
                if (keywords != null && keywords.size() > 0) {
                    highlightKeywords();
                }
            }
        }, 300);
    }

    @JavascriptInterface
    public void onHighlightClicked(String uuid, int y, int x) {
        final int xPx = (int) (ScreenUtils.dpToPx(x) + webViewContainer.getPaddingLeft());
        final int yPx = (int) (ScreenUtils.dpToPx(y) + webViewContainer.getPaddingTop());
        // Set before posting so a waiting edge-tap runnable sees it and does not turn the page.
        disableTap = true;
        selectedHighlightUuid = uuid;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int xPos = xPx;
                int yPos = yPx;
                // Keeps the popup 10 px inside the right edge. Example: container 1000, popup 200,
                // xPx 900 gives 900+200 > 990, so xPos 790.
                if (xPx + removeHighlightView.getWidth() > webViewContainer.getWidth() - 10) {
                    xPos = webViewContainer.getWidth() - removeHighlightView.getWidth() - 10;
                }
                removeHighlightPopup.dismiss();
                removeHighlightPopup.setClippingEnabled(false);
                removeHighlightPopup.showAtLocation(webViewContainer, Gravity.NO_GRAVITY, xPos, yPos);
            }
        });
    }

    public void showPopup(float x, float y) {
        popupWindow.dismiss();
        popupWindow.setClippingEnabled(false);
        // Placement comes from popupRect, so computeTextSelectionRect must run first.
        popupWindow.showAtLocation(webViewContainer, Gravity.NO_GRAVITY, popupRect.left, popupRect.top);
    }

    /**
     * Fits the popup to the container. Horizontally it keeps the selection's left unless that
     * overflows, e.g. viewport 1000, popup 300, left 800 gives 700. Vertically it prefers above
     * the selection, then below it plus a handle height and 10 px, and otherwise below the start
     * handle.
     */
    private void computeTextSelectionRect(Rect rect) {
        int popupContentWidth = popupContentView.getMeasuredWidth();
        int popupContentHeight = popupContentView.getMeasuredHeight();

        int[] webViewLoc = new int[2];
        webViewContainer.getLocationOnScreen(webViewLoc);
        Rect contentViewport = new Rect();
        contentViewport.left = 0;
        contentViewport.top = 0;
        contentViewport.right = webViewContainer.getWidth();
        contentViewport.bottom = contentViewport.top + webViewContainer.getHeight();
        int handleHeight = Math.max(startHandle.getHeight(), endHandle.getHeight());

        popupRect.left = rect.left + popupContentWidth <= contentViewport.right
                ? rect.left : contentViewport.right - popupContentWidth;
        if (rect.top - popupContentHeight > contentViewport.top) {
            popupRect.top = rect.top - popupContentHeight;
        } else if (rect.bottom + popupContentHeight + handleHeight < contentViewport.bottom) {
            popupRect.top = rect.bottom + handleHeight + 10;
        } else {
            // Lengthy selection: place below the selection handle

            popupRect.top = startHandle.bottom + handleHeight + 10;
        }
        // Convert to absolute coordinates.
        popupRect.top += webViewLoc[1];
        // Only the top is moved to screen coordinates; left stays relative to the container.
        popupRect.right = popupRect.left + popupContentWidth;
        popupRect.bottom = popupRect.top + popupContentHeight;
    }
    public void hidePopup() {
        popupWindow.dismiss();
    }

    public void highLight(Highlight.HighlightStyle style) {
        String className = Highlight.HighlightStyle.classForStyle(style);
        webView.loadUrl("javascript: highlightSelection('" + className + "')");
    }

    /**
     * Logs loading events and otherwise keeps the default WebViewClient behaviour.
     */
    private class MyWebClient extends WebViewClient {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            MLog.d("onPageStart: " + request.getUrl());
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MLog.d("onPageStart: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView myWebView, String url) {
            MLog.d("onPageEnd: " + url);
            super.onPageFinished(myWebView, url);
        }
    }

    public Rect getWebviewRect() {
        // WebView bounds in the container's coordinates, offset by the container's padding.
        Rect rect = new Rect();
        rect.left = webViewContainer.getPaddingLeft();
        rect.top = webViewContainer.getPaddingTop();
        rect.right = rect.left + webView.getWidth();
        rect.bottom = rect.top + webView.getHeight();
        return rect;
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Script console output goes to MLog; returning true marks the message as handled.
            MLog.d("console:" + consoleMessage.message());
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    // escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; it's → it\'s. A null result turns into the text null when concatenated.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }


    //region Webview Search
    public void highlightKeywords() {
        // Builds a JavaScript array literal: ["cat","it's"] becomes ['cat','it\'s'], and a null or
        // empty list becomes [''].
        String k = "";
        if (keywords != null && keywords.size() != 0) {
            List<String> escaped = new ArrayList<>();
            for (String keyword : keywords) {
                escaped.add(escapeJs(keyword));
            }
            k = StringUtils.join(escaped, "','");
        }
        webView.loadUrl("javascript: highlightKeywords(['" + k + "'])");
    }

    public void search(String word) {
        // The script reports the count back through onSearchCompleted.
        webView.loadUrl("javascript: find('" + escapeJs(word) + "');");
    }

    public void FindNext() {
        webView.loadUrl("javascript: nextResult();");
    }

    public void FindPre() {
        webView.loadUrl("javascript: preResult();");
    }

    @Override
    public void goToResult(int resultIndex) {
        // Asks the script to reveal a result; the script answers through onGoToResult.
        webView.loadUrl("javascript: goToResult(" + resultIndex + ");");
    }

    public void endSearch() {
        webView.loadUrl("javascript: clearSearch();");
    }

    @JavascriptInterface
    public void onGoToResult(final int page, final int resultIndex, final int resultCount) {
        // Tells the listener first, then posts the page jump, so the page moves in a later
        // message.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onGotoResult(page, resultIndex, resultCount);
                }
                goToPage(page);
            }
        });
    }

    @JavascriptInterface
    public void onPageChanged(final int page) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                setPageNumber(page);
            }
        });
    }

    @JavascriptInterface
    public void onSearchCompleted(final int resultCount, final String searchKeyword) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (searchListener != null) {
                    searchListener.onSearchCompleted(resultCount, searchKeyword);
                }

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
        // After 50 ms, if the activity has marked a result in this section, goes to it and resets
        // both markers to -1 so it happens only once, then tells searchHighlightCompleted.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getEpubActivity().forceGoToResultOfSectionIndex == position && getEpubActivity().forceGoToResultIndex >= 0) {
                    goToResult(getEpubActivity().forceGoToResultIndex);
                    getEpubActivity().forceGoToResultIndex = -1;
                    getEpubActivity().forceGoToResultOfSectionIndex = -1;
                }
                if (searchHighlightCompleted != null) {
                    searchHighlightCompleted.onSearchHighlightCompleted(EpubPageFragment.this);
                }
            }
        }, 50);
    }
    //endregion


}
