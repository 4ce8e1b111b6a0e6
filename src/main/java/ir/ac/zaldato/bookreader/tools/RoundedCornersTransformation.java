/*
 * A Glide transformation that paints the source bitmap into a rounded rectangle on a transparent
 * bitmap of the same size. It can also stroke a border just inside that rectangle. radius, margin
 * and border decide the output. equals, hashCode and the disk cache key all use these three, so
 * Glide keeps a separate cached result for each combination.
 */
package ir.ac.zaldato.bookreader.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/** Rounds the image's corners (radius), inside a margin, and draws a thin border of the given width. */
public class RoundedCornersTransformation extends BitmapTransformation {
    private static final String ID = "ir.ac.zaldato.bookreader.tools.RoundedCornersTransformation";
    private final int radius;
    private final int margin;
    private final int border;

    public RoundedCornersTransformation(int radius, int margin, int border) {
        this.radius = radius;
        this.margin = margin;
        this.border = border;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // The output keeps the source's size; outWidth and outHeight are not used. The alpha
        // channel makes the area outside the rounded rectangle transparent.
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(true);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // For example, a 200x300 image with margin 10 is painted within (10, 10) to (190, 290).
        RectF rect = new RectF(margin, margin, width - margin, height - margin);
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (border > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(border);
            borderPaint.setColor(0x33000000);
            // A stroke is centred on its path. Moving the path in by half the width keeps the
            // whole border inside the rectangle: border 4 insets 2, so the border covers 10 to 14
            // from the edge.
            rect.inset(border / 2f, border / 2f);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
        return bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation))
            return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return other.radius == radius && other.margin == margin && other.border == border;
    }

    @Override
    public int hashCode() {
        // For example, radius 8, margin 2, border 1 gives ID.hashCode() + 80000 + 200 + 1. Equal
        // transformations always produce equal values.
        return ID.hashCode() + radius * 10000 + margin * 100 + border;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key for radius 8, margin 2, border 1 is the ID followed by "8,2,1". The commas keep
        // different values such as 1,12 and 11,2 from running together.
        messageDigest.update((ID + radius + "," + margin + "," + border).getBytes(Charset.forName("UTF-8")));
    }
}
