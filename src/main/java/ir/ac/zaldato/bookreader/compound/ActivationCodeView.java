/*
 * A custom view that draws a row of digit slots (six by default) and collects a numeric code typed
 * on a hardware or soft keyboard. Key presses reach onKeyDown, which appends or removes one
 * character and passes the new string to setCode. setCode notifies the listener, stores the code
 * and invalidates, so onDraw repaints the slots. onMeasure asks for room sized from the width of a
 * "5" glyph, and onDraw fits the slots into the width it actually gets. Focus changes and touches
 * show or hide the soft keyboard, and onCreateInputConnection asks for a numeric keyboard with a
 * Done action.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import ir.misalia.tools.FontCache;
import ir.misalia.tools.utils.ScreenUtils;

public class ActivationCodeView extends View implements View.OnFocusChangeListener, GestureDetector.OnDoubleTapListener {
    /**
     * Slot count: onKeyDown stops accepting digits at this many, onDraw and onMeasure lay out this
     * many slots, and setCode reports completion only when the code has exactly this length.
     */
    int length = 6;
    /**
     * Text size in pixels, converted from 24dp, applied to the paint in init.
     */
    int codeSize = ScreenUtils.dpToPxInt(24);
    /**
     * Assigned only inside the delayed runnable posted by onTouchEvent, and read by the single-tap
     * and double-tap callbacks.
     */
    InputMethodManager imm;
    /**
     * Null until setCode is first called, so getCode can return null; onKeyDown and onDraw treat
     * null as empty.
     */
    String code;
    Paint paint;
    /**
     * Scratch rectangle that onMeasure and onDraw reuse for the bounds of the "5" glyph, so no
     * Rect is allocated per frame.
     */
    Rect r = new Rect();
    private CodeCompletedListener listener;

    public ActivationCodeView(Context context) {
        super(context);
        init(null, 0);
    }

    public ActivationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ActivationCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Focusable in touch mode so a tap can take focus. The view also registers itself as its own
     * focus listener, so both onFocusChanged and onFocusChange run on every focus change.
     */
    private void init(AttributeSet attrs, int defStyle) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xff999999);
        paint.setTypeface(FontCache.get(getContext(), "fonts/iransans_light_fa.ttf"));
        paint.setTextSize(codeSize);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnFocusChangeListener(this);

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String txt = code == null ? "" : code;
        // The character this key maps to, or 0 if it maps to none; the digit branch appends only
        // when this is positive.
        int chr = event.getUnicodeChar();
        // Delete on an empty code still calls setCode(""), which reports a change only when the
        // code was null before.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (txt.length() > 0)
                txt = txt.substring(0, txt.length() - 1);
            setCode(txt);
        } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
            // Extra digits are dropped. With length 6 and code "12345", a sixth digit gives
            // "123456" and completes the code; a seventh is ignored, but the event is still
            // consumed.
            if (txt.length() < length && chr > 0) {
                txt += (char) chr;
                setCode(txt);
            }
        } else {
            return super.onKeyDown(keyCode, event);

        }

        return true; // Consume the event
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view still returns true, so its touches are swallowed and not passed on.
        if (isEnabled()) {
            super.onTouchEvent(event);
            // On finger up the view requests focus, then posts the keyboard request 400 ms later
            // on a Handler tied to the calling thread's looper.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                requestFocus();
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(ActivationCodeView.this, InputMethodManager.SHOW_FORCED);
                    }
                }, 400);
            }

        }
        return true;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    /**
     * Does not trim or filter. A longer string is stored as is; onDraw shows only its first length
     * characters, and completion does not fire. onCodeChanged runs before the field is written, so
     * the listener receives the old and new values. Example: from "12345", setCode("123456") calls
     * onCodeChanged("12345","123456") and then onCodeCompleted("123456"). Setting the same full
     * code again fires completion again, but not onCodeChanged.
     */
    public void setCode(String code) {
        if (code == null) code = "";
        if (!code.equals(this.code) && listener != null)
            listener.onCodeChanged(this.code, code);
        this.code = code;

        invalidate();
        if (listener != null && code.length() == length)
            listener.onCodeCompleted(code);
    }

    public void setOnCodeCompletedListener(CodeCompletedListener listener) {
        this.listener = listener;
    }

    public String getCode() {
        return code;
    }


    public int length() {
        return length;
    }

    /**
     * Changes the slot count and requests layout because the measured width depends on it; the
     * current code is left untouched.
     */
    public void length(int length) {
        this.length = length;
        requestLayout();
    }

    /**
     * Worked example: if the "5" glyph is 20px wide, each slot is 30px. With 6 slots and 300px of
     * content, the gap is min(30, (300-180)/5=24) = 24, the row fills 300px, and it starts at the
     * left padding. With 400px the gap is capped at 30, the row is 330px, and it starts 35px in.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();


        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        paint.getTextBounds("5", 0, 1, r);

        int characterWidth = (int) (r.width() * 1.5);
        int desireGapWidth = (contentWidth - (characterWidth * length)) / (length - 1);

        int gapWidth = characterWidth;
        if (desireGapWidth < gapWidth)
            gapWidth = desireGapWidth;

        int desiredTextWidth = characterWidth * length + (length - 1) * gapWidth;

        int xPos = getPaddingLeft() + (contentWidth - desiredTextWidth) / 2;
        // Empty-slot underlines sit at 95% of the content height, measured down from the top
        // padding.
        int underscoreYPos = getPaddingTop() + (int) (contentHeight * 0.95);

        // Baseline chosen so the glyph's bounding box is centred on the full view height;
        // exactCenterY is negative because glyph bounds lie above the baseline. Padding is not
        // considered here.
        int characterYPos = (int) ((getHeight() / 2) - r.exactCenterY());

        int underscoreHeight = ScreenUtils.dpToPxInt(2);

        // Pads with spaces up to length, and each space is drawn as a grey underline. This means a
        // space passed to setCode also shows as an empty slot.
        String txt = (code == null ? "" : code);
        if (txt.length() < length)
            for (int i = txt.length(); i < length; i++)
                txt += " ";


        for (int i = 0; i < length; i++) {
            char chr = txt.charAt(i);
            if (chr == ' ') {
                paint.setColor(0xff999999);
                canvas.drawRect(xPos, underscoreYPos, xPos + characterWidth, underscoreYPos + underscoreHeight, paint);
            } else {
                paint.setColor(0xff555555);
                // Digits are drawn from the slot's left edge rather than centred in the 1.5x-wide
                // slot.
                canvas.drawText("" + chr, xPos, characterYPos, paint);
            }
            xPos += characterWidth + gapWidth;
        }


    }

    /**
     * Asks for the widest layout, with each gap equal to the slot width, and a height of one
     * glyph. Example: a 20px "5" with 6 slots gives 6*30 + 5*30 = 330px plus horizontal padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 0;
        int desiredHeight = 0;

        paint.getTextBounds("5", 0, 1, r);

        int w = (int) (r.width() * 1.5);
        int g = w;
        int h = r.height();
        int textwidth = w * length + (length - 1) * g;

        desiredWidth = getPaddingLeft() + textwidth + getPaddingRight();
        desiredHeight = getPaddingTop() + h + getPaddingBottom();

        int width = measureDimension(desiredWidth, widthMeasureSpec);
        int height = measureDimension(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    private int measureDimension(int desiredSize, int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = Math.min(desiredSize, specSize);
        } else {
            // No opinion
            result = desiredSize;
        }

        return result;
    }

    /**
     * Each focus change reaches both this override and onFocusChange, so the keyboard is requested
     * to show or hide twice.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (gainFocus)
            imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        else
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Lets callers close the keyboard without changing focus.
     */
    public void hideSoftInputFromWindow() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus)
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        else
            imm.hideSoftInputFromWindow(getWindowToken(), 0);

    }

    /**
     * TYPE_CLASS_NUMBER asks the IME for a digit keyboard. The connection is a non-full-editor
     * BaseInputConnection bound to this view.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return new BaseInputConnection(this, false);
    }

    /**
     * Both tap callbacks use the imm field, which is set only after the first touch-up's delayed
     * runnable has run. They return false, so the gesture is not consumed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        View view = this.getRootView();
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        View view = this.getRootView();
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    // Custom InputConnection describing the capabilities of
    // a passive editable text entry view.
    class MyInputConnection extends BaseInputConnection {

        // Placeholder Editable we will return
        // from the getEditable() function
        private SpannableStringBuilder myeditable;

        // Reference to the ActivationCodeView
        // managed by this InputConnection
        ActivationCodeView mycustomview;

        /**
         * The cast means the target view must be an ActivationCodeView.
         */
        public MyInputConnection(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
            // View has been passed in as a parameter
            mycustomview = (ActivationCodeView) targetView;
        }

        // Used to return a dummy Editable string builder placeholder.
        // Will not be changed by this implementation of InputConnection.
        @Override
        public Editable getEditable() {
            if (myeditable == null) {
                myeditable = (SpannableStringBuilder) Editable.Factory.getInstance()
                        .newEditable("Placeholder");
            }

            return myeditable;
        }

        // Ignores the committed text and only redraws the view.
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            ActivationCodeView.this.invalidate();

            return true;
        }
    }


    /**
     * For a single setCode call, onCodeChanged runs before onCodeCompleted.
     */
    public interface CodeCompletedListener {
        public void onCodeCompleted(String code);

        public void onCodeChanged(String oldCode, String newCode);
    }

}
