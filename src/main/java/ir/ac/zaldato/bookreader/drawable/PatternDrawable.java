/*
 * Fills its bounds with a background colour and tiles a pattern drawable across them in fixed
 * width-by-height cells. The constructor loads the pattern and a nine-patch resource and reads the
 * nine-patch padding into ninePatchPadding. setBackColor and setAlpha act only on the background
 * paint, not on the tiles.
 */
package ir.ac.zaldato.bookreader.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.ac.zaldato.bookreader.R;

public class PatternDrawable extends Drawable {

    Drawable pattern;
    NinePatchDrawable nineBack;
    Paint paint;
    private int backColor;
    Rect ninePatchPadding = new Rect();
    int height;
    int width;

    public PatternDrawable (Context context, @DrawableRes int res, int width, int height) {
        this.height = height;
        this.width = width;

        // The two-argument getDrawable with a null theme exists from Lollipop on; older versions
        // use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pattern = context.getResources().getDrawable(res, null);
            nineBack = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.login_top_back, null);
        } else {
            pattern = context.getResources().getDrawable(res);
            nineBack = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.login_top_back);
        }
        nineBack.getPadding(ninePatchPadding);
        paint = new Paint();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Tiles start at 0,0, and the last row and column may overrun the bounds. With width 100
        // and tiles of 30, tiles are drawn at 0, 30, 60 and 90, and the last reaches 120. width
        // and height must be positive for the loops to advance.
        Rect rect = getBounds();
        canvas.drawRect(new Rect(0, 0, rect.width(), rect.height()), paint);
        // Tile the pattern over the whole bounds
        for (int i = 0; i < rect.width(); i += width) {
            for (int j = 0; j < rect.height(); j += height) {
                pattern.setBounds(i, j, i + width, j + height);
                pattern.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setBackColor(int color){
        this.backColor = color;
        paint.setColor(color);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
