package ir.ac.zaldato.epubreader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A thin bar that shows search progress (0..100) in the epub and pdf readers.
 */
public class SimpleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress;

    public SimpleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff2196f3);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bar grows from the right, as the readers' text runs right to left.
        float w = getWidth() * progress / 100f;
        canvas.drawRect(getWidth() - w, 0, getWidth(), getHeight(), paint);
    }
}
