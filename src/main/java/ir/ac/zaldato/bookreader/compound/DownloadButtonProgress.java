/*
 * Draws a round progress button and turns taps into one of three callbacks chosen by its current
 * state. The owner moves it through states with the IProgress setters, each of which stores the
 * state and requests a redraw. onDraw then picks the shape from that state and the stored percent.
 * The click handler reads the same state field when it dispatches.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import ir.ac.zaldato.bookreader.interfaces.IProgress;
import ir.misalia.tools.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A round download button: idle shows an arrow, a running download a ring of its progress (a
 * quarter arc while the size is unknown), a finished one a filled circle. A tap tells the
 * listeners which state it was in: idle starts, running cancels, finished opens.
 */
public class DownloadButtonProgress extends View implements IProgress {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INDETERMINATE = 1;
    private static final int STATE_DETERMINATE = 2;
    private static final int STATE_FINISHED = 3;

    public interface OnClickListener {
        void onIdleButtonClick(View view);

        void onCancelButtonClick(View view);

        void onFinishButtonClick(View view);
    }

    /**
     * Listeners are called in the order they were added. addOnClickListener skips duplicates, so
     * each listener is called at most once per tap.
     */
    private final List<OnClickListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int state = STATE_IDLE;
    private int progress;

    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(ScreenUtils.dpToPx(2));
        // The loop runs over a copy, so a listener added during a tap is not called until the next
        // tap. Both running states, determinate and indeterminate, count as cancel.
        super.setOnClickListener(v -> {
            for (OnClickListener l : new ArrayList<>(listeners)) {
                if (state == STATE_IDLE) l.onIdleButtonClick(this);
                else if (state == STATE_FINISHED) l.onFinishButtonClick(this);
                else l.onCancelButtonClick(this);
            }
        });
    }

    public void addOnClickListener(OnClickListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    private void setState(int state) {
        this.state = state;
        invalidate();
    }

    @Override
    public void setDeterminate() {
        setState(STATE_DETERMINATE);
    }

    @Override
    public void setIndeterminate() {
        setState(STATE_INDETERMINATE);
    }

    @Override
    public void setFinish() {
        setState(STATE_FINISHED);
    }

    @Override
    public void setIdle() {
        // Only setIdle clears the percent. setDeterminate keeps the last value, so a call to
        // setCurrentProgress should follow it.
        progress = 0;
        setState(STATE_IDLE);
    }

    @Override
    public void setCurrentProgress(int percent) {
        // Changes no state: the new percent appears only while the state is determinate.
        progress = percent;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), stroke = paint.getStrokeWidth();
        // Keeps the circle inside the view with room for the stroke. For example, a 48x40 view
        // with a 4px stroke gives r = 20 - 4 = 16, centred at (24, 20).
        float r = Math.min(w, h) / 2 - stroke;
        oval.set(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r);
        paint.setColor(0xff277bbc);
        paint.setStyle(state == STATE_FINISHED ? Paint.Style.FILL : Paint.Style.STROKE);
        // Arcs start at the top (-90 degrees). Each percent adds 3.6 degrees, so 50 draws a half
        // ring of 180 degrees. The indeterminate state always draws a fixed quarter.
        if (state == STATE_DETERMINATE) canvas.drawArc(oval, -90, progress * 3.6f, false, paint);
        else if (state == STATE_INDETERMINATE) canvas.drawArc(oval, -90, 90, false, paint);
        else canvas.drawOval(oval, paint);
        // Draws the arrow as a vertical shaft plus two strokes meeting at its lower end, all
        // scaled by r.
        if (state == STATE_IDLE) {
            canvas.drawLine(w / 2, h / 2 - r / 2, w / 2, h / 2 + r / 2, paint);
            canvas.drawLine(w / 2 - r / 3, h / 2 + r / 6, w / 2, h / 2 + r / 2, paint);
            canvas.drawLine(w / 2 + r / 3, h / 2 + r / 6, w / 2, h / 2 + r / 2, paint);
        }
    }
}
