/*
 * The reader's page. A long press selects the word under the finger, shows the two handles (views
 * handle_right and handle_left beside it in its FrameLayout) to widen the selection, and a popup
 * to highlight it in a colour, copy or share it. A tap on a highlight offers to remove it, a tap on
 * a picture zooms it, any other tap shows or hides the top bar. The host passes the touch events
 * in through onMyTouchEvent.
 */
package ir.ac.zaldato.epubreader.widget.SelectableTextView;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.listener.EpubPageListener;
import ir.ac.zaldato.epubreader.listener.HighlightListener;
import ir.ac.zaldato.epubreader.model.TextSelectionHandle;

/**
 * Implements OnClickListener itself, and onClick tells the popup buttons apart by their view ids.
 */
public class SelectableTextView extends TextView implements View.OnClickListener {

    /**
     * In milliseconds. A press held this long selects a word, and the release that follows is then
     * consumed without counting as a tap.
     */
    private static final int LONG_PRESS_DELAY = 700;

    private EpubPageListener epubPageListener;
    private HighlightListener highlightListener;
    /**
     * Created with the constructing thread's looper, so selectWordRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private PopupWindow popupWindow;
    private PopupWindow removeHighlightPopup;
    /**
     * Set when a tap lands on a highlight and read by the remove button; hidePopupOrCursor clears
     * it.
     */
    private HighlightSpan selectedHighlight;
    /**
     * Both handles stay null until onAttachedToWindow, which is why hidePopupOrCursor checks for
     * null.
     */
    private TextSelectionHandle startHandle;
    private TextSelectionHandle endHandle;
    private BackgroundColorSpan selectionSpan;
    /**
     * A value of -1 means there is no selection; selEnd is exclusive.
     */
    private int selStart = -1, selEnd = -1;
    private float downX, downY;
    private long downTime;

    /**
     * Reads the stored down point, not where the finger is now, so the word under the first touch
     * is the one selected.
     */
    private final Runnable selectWordRunnable = new Runnable() {
        @Override
        public void run() {
            selectWord(getOffsetForPosition(downX, downY));
        }
    };

    public SelectableTextView(Context context) {
        super(context);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A single span object is reused for every selection; setSpan on the same span moves it
        // rather than adding another.
        selectionSpan = new BackgroundColorSpan(getResources().getColor(R.color.epub_selection));
        View popupView = LayoutInflater.from(getContext()).inflate(R.layout.epub_popup_selection, null);
        for (int id : new int[]{R.id.yellowHighlight, R.id.greenHighlight, R.id.blueHighlight,
                R.id.pinkHighlight, R.id.underlineHighlight, R.id.copySelection, R.id.shareSelection})
            popupView.findViewById(id).setOnClickListener(this);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        View removeView = LayoutInflater.from(getContext()).inflate(R.layout.epub_remove_highlight_popup, null);
        removeView.findViewById(R.id.epubRemoveHighlightBtn).setOnClickListener(this);
        removeHighlightPopup = new PopupWindow(removeView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setEpubPageListener(EpubPageListener epubPageListener) {
        this.epubPageListener = epubPageListener;
    }

    public void setHighlightListener(HighlightListener highlightListener) {
        this.highlightListener = highlightListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handles are sibling views in the parent, so their positions in setSelection are
        // given in the parent's coordinates.
        View parent = (View) getParent();
        View.OnTouchListener handleTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onHandleTouch(v, event);
            }
        };
        // The start of the selection uses the view named handle_right and the end uses
        // handle_left.
        startHandle = new TextSelectionHandle(parent.findViewById(R.id.handle_right), handleTouch);
        endHandle = new TextSelectionHandle(parent.findViewById(R.id.handle_left), handleTouch);
    }

    /**
     * Stops the long press that would select a word.
     */
    public void cancelHighlightHandler() {
        // Also called on every release, so a press that ends early never selects.
        handler.removeCallbacks(selectWordRunnable);
    }

    public boolean isPopupOrCursorShowing() {
        return selStart >= 0 || popupWindow.isShowing() || removeHighlightPopup.isShowing();
    }

    /**
     * Clears every part of a selection: both popups, the tapped highlight, the selection span and
     * the handles.
     */
    public void hidePopupOrCursor() {
        popupWindow.dismiss();
        removeHighlightPopup.dismiss();
        selectedHighlight = null;
        if (getText() instanceof Spannable)
            ((Spannable) getText()).removeSpan(selectionSpan);
        selStart = selEnd = -1;
        if (startHandle != null) {
            startHandle.remove();
            endHandle.remove();
        }
    }

    public boolean onMyTouchEvent(MotionEvent event) {
        // Any other action, moves included, returns false and leaves a pending long press posted.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                // Unless it is cancelled first, the word selection runs 700 ms after the press.
                handler.postDelayed(selectWordRunnable, LONG_PRESS_DELAY);
                return true;
            case MotionEvent.ACTION_UP:
                cancelHighlightHandler();
                // For example, a press at 1000 ms released at 1750 ms lasted 750 ms, so the word
                // is already selected and the release is not handled as a tap.
                if (event.getEventTime() - downTime >= LONG_PRESS_DELAY)
                    return true;
                // While a selection or a popup is showing, a tap only dismisses it.
                if (isPopupOrCursorShowing()) {
                    hidePopupOrCursor();
                    return true;
                }
                onTap((int) event.getX(), (int) event.getY());
                return true;
        }
        return false;
    }

    private void onTap(int x, int y) {
        int offset = getOffsetForPosition(x, y);
        Spanned text = (Spanned) getText();
        // The tapped line is found from y turned into layout coordinates, taking off the top
        // padding and adding the scroll.
        int line = getLayout().getLineForVertical(y - getTotalPaddingTop() + getScrollY());
        // A picture anywhere on the tapped line wins over a highlight, and the first picture found
        // is zoomed.
        ImageSpan[] images = text.getSpans(getLayout().getLineStart(line), getLayout().getLineEnd(line), ImageSpan.class);
        if (images.length > 0 && epubPageListener != null) {
            epubPageListener.zoomInBookImage(images[0], x, y);
            return;
        }
        // A zero-length range returns the spans that cover the tapped offset.
        HighlightSpan[] highlights = text.getSpans(offset, offset, HighlightSpan.class);
        if (highlights.length > 0) {
            selectedHighlight = highlights[0];
            removeHighlightPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y);
            return;
        }
        if (epubPageListener != null)
            epubPageListener.toggleTopBar();
    }

    private void selectWord(int offset) {
        CharSequence text = getText();
        int start = offset, end = offset;
        // The selection grows in both directions up to whitespace. In "the book", offset 5 gives
        // start 4 and end 8, which is "book".
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1)))
            start--;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)))
            end++;
        // An offset between two whitespace characters leaves start equal to end, and nothing is
        // selected.
        if (start < end)
            setSelection(start, end);
    }

    private void setSelection(int start, int end) {
        selStart = start;
        selEnd = end;
        ((Spannable) getText()).setSpan(selectionSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Layout layout = getLayout();
        // The view's own left and top plus its padding move layout positions into the parent's
        // coordinates, where the handles live.
        int left = getLeft() + getTotalPaddingLeft(), top = getTop() + getTotalPaddingTop();
        int startLine = layout.getLineForOffset(start), endLine = layout.getLineForOffset(end);
        startHandle.setSelPos(left + (int) layout.getPrimaryHorizontal(start),
                top + layout.getLineTop(startLine), top + layout.getLineBottom(startLine));
        endHandle.setSelPos(left + (int) layout.getPrimaryHorizontal(end),
                top + layout.getLineTop(endLine), top + layout.getLineBottom(endLine));
        startHandle.show();
        endHandle.show();
        // Puts the popup 20 px above the start handle's top, but never above 0.
        int y = Math.max(0, startHandle.top - popupWindow.getContentView().getMeasuredHeight() - 20);
        // A popup that is already open is moved instead of being shown again.
        if (popupWindow.isShowing())
            popupWindow.update(0, y, -1, -1);
        else
            popupWindow.showAtLocation(this, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, y);
    }

    private boolean onHandleTouch(View handle, MotionEvent event) {
        // Only moves change the selection, and every other handle event is consumed.
        if (event.getAction() != MotionEvent.ACTION_MOVE || selStart < 0)
            return true;
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Raw screen coordinates minus this view's place on screen give view coordinates for
        // getOffsetForPosition.
        int offset = getOffsetForPosition(event.getRawX() - location[0], event.getRawY() - location[1]);
        // Each handle is kept at least one character from the other; for example with selEnd 8,
        // dragging the start to offset 12 gives start 7.
        if (handle == startHandle.view)
            setSelection(Math.min(offset, selEnd - 1), selEnd);
        else
            setSelection(selStart, Math.max(offset, selStart + 1));
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Removing a highlight needs no text selection, so it is handled before the selStart
        // check.
        if (id == R.id.epubRemoveHighlightBtn) {
            if (selectedHighlight != null) {
                ((Spannable) getText()).removeSpan(selectedHighlight);
                if (highlightListener != null)
                    highlightListener.removeHighlight(selectedHighlight);
            }
            hidePopupOrCursor();
            return;
        }
        if (selStart < 0)
            return;
        CharSequence selected = getText().subSequence(selStart, selEnd).toString();
        if (id == R.id.copySelection) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, selected));
        } else if (id == R.id.shareSelection) {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, selected);
            getContext().startActivity(Intent.createChooser(intent, null));
        } else {
            // Any id that is not green, blue, pink or underline, which is the yellow button, gets
            // the yellow colour.
            int color = getResources().getColor(id == R.id.greenHighlight ? R.color.highlight_green
                    : id == R.id.blueHighlight ? R.color.highlight_blue
                    : id == R.id.pinkHighlight ? R.color.highlight_pink
                    : id == R.id.underlineHighlight ? R.color.highlight_underline : R.color.highlight_yellow);
            // The second argument is true only for the underline button.
            HighlightSpan span = new HighlightSpan(color, id == R.id.underlineHighlight);
            ((Spannable) getText()).setSpan(span, selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The listener gets the span, its offsets in this page's text and the selected words.
            if (highlightListener != null)
                highlightListener.addHighlight(span, selStart, selEnd, selected);
        }
        // Every action clears the selection and closes the popup.
        hidePopupOrCursor();
    }
}
