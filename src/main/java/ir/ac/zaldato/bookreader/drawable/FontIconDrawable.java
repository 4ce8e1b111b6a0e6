/*
 * Draws a single font glyph, described by IconInfo, as a square drawable whose size, colour and
 * alpha can be changed through chained builder calls. init resolves the icon, sets the initial
 * square bounds and picks a typeface style from the icon's bold and italic flags. The size methods
 * all funnel into sizePx, which keeps iconInfo.iconSizePx and the bounds in step so the intrinsic
 * size follows. draw scales the text to the bounds height, centres it and rotates it by the icon's
 * degree. setState halves the stored alpha whenever the state set lacks enabled.
 */
package ir.ac.zaldato.bookreader.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import ir.ac.zaldato.bookreader.tools.iconify.IconInfo;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.utils.ScreenUtils;

public class FontIconDrawable extends Drawable {
    /**
     * Public and mutable; actionBarSize reads it at call time.
     */
    public static int ANDROID_ACTIONBAR_ICON_SIZE_DP = 24;

    private IconInfo iconInfo;

    private TextPaint paint;

    private Context context;

    private int alpha = 0xFF;

    public FontIconDrawable(Context context, String icon) {
        init(context, icon, "fonts/icon_font.ttf", ScreenUtils.dpToPxInt(16));
    }

    public FontIconDrawable(Context context, String icon, int defaultSize) {
        init(context, icon, "fonts/icon_font.ttf", defaultSize);
    }

    public FontIconDrawable(Context context, String icon, String fontName) {
        init(context, icon, fontName, ScreenUtils.dpToPxInt(16));
    }

    private void init(Context context, String icon, String fontName, int defaultSize) {
        iconInfo = new IconInfo(context, icon);
        paint = new TextPaint();
        this.context = context;

        // Without a value the paint keeps its default typeface and draw returns early, so nothing
        // renders.
        if (iconInfo.hasValue) {
            setBounds(0, 0, (int) iconInfo.iconSizePx, (int) iconInfo.iconSizePx);

            Typeface font = FontCache.get(context, fontName);
            if (iconInfo.bold && iconInfo.italic) {
                paint.setTypeface(Typeface.create(font, Typeface.BOLD_ITALIC));
            } else if (iconInfo.bold && !iconInfo.italic) {
                paint.setTypeface(Typeface.create(font, Typeface.BOLD));
            } else if (!iconInfo.bold && iconInfo.italic) {
                paint.setTypeface(Typeface.create(font, Typeface.ITALIC));
            } else {
                paint.setTypeface(font);
            }
            paint.setUnderlineText(false);
            paint.setColor(iconInfo.iconColor);
            paint.setAntiAlias(true);
        }
    }

    public FontIconDrawable actionBarSize() {
        return sizeDp(ANDROID_ACTIONBAR_ICON_SIZE_DP);
    }

    public FontIconDrawable sizeRes(int dimenRes) {
        return sizePx(context.getResources().getDimensionPixelSize(dimenRes));
    }

    public FontIconDrawable sizeDp(int size) {
        return sizePx(dpToPx(context.getResources(), size));
    }

    public static int dpToPx(Resources res, int dp) {
        // The cast truncates toward zero: 24dp at density 1.5 gives 36, while density 1.33 gives
        // 31.92 and thus 31.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public FontIconDrawable sizePx(int size) {
        iconInfo.iconSizePx = size;
        setBounds(0, 0, size, size);
        invalidateSelf();
        return this;
    }

    public FontIconDrawable color(int color) {
        paint.setColor(color);
        invalidateSelf();
        return this;
    }

    public FontIconDrawable colorRes(int colorRes) {
        paint.setColor(context.getResources().getColor(colorRes));
        invalidateSelf();
        return this;
    }

    public FontIconDrawable alpha(int alpha) {
        setAlpha(alpha);
        invalidateSelf();
        return this;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) iconInfo.iconSizePx;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) iconInfo.iconSizePx;
    }


    @Override
    public void draw(Canvas canvas) {
        if (!iconInfo.hasValue) return;

        // Text size equals the bounds height, so the glyph scales with whatever size the bounds
        // carry.
        paint.setTextSize(getBounds().height());
        Rect textBounds = new Rect();
        String textValue = iconInfo.iconStr;
        paint.getTextBounds(textValue, 0, 1, textBounds);
        paint.setTextAlign(Paint.Align.LEFT);
        Rect r = new Rect();
        paint.getTextBounds(textValue, 0, textValue.length(), r);
        float f = getBounds().top;
        int saveCount = canvas.save();
        // The pivot x is half the bounds height and the pivot y half the width; these coincide for
        // the square bounds sizePx sets. save and restoreToCount keep the rotation off the
        // caller's canvas.
        canvas.rotate(iconInfo.degree, (getBounds().bottom - getBounds().top) / 2, (getBounds().right - getBounds().left) / 2);
        // This baseline centres the glyph vertically because ascent is negative. With height 48,
        // ascent -40 and descent 10, the result is 24 + 15 = 39.
        int yPos = getBounds().height() / 2 - (int) ((paint.ascent() + paint.descent()) / 2);

        // Horizontal centring uses the measured width of the whole string.
        canvas.drawText(textValue, getBounds().width() / 2f - r.width() / 2f, yPos, paint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework pass state sets to setState.
        return true;
    }

    @Override
    public boolean setState(int[] stateSet) {
        int oldValue = paint.getAlpha();
        int newValue;
        // Disabled halves the base alpha, so 255 becomes 127; the boolean result tells the
        // framework whether anything changed.
        if (isEnabled(stateSet)) {
            newValue = alpha;
        } else {
            newValue = alpha / 2;
        }

        paint.setAlpha(newValue);

        return oldValue != newValue;
    }

    public static boolean isEnabled(int[] stateSet) {
        for (int i : stateSet) {
            if (i == android.R.attr.state_enabled) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setAlpha(int alpha) {
        // The base alpha is stored apart from the paint so setState can derive the enabled and
        // disabled values from it.
        this.alpha = alpha;
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public void clearColorFilter() {
        paint.setColorFilter(null);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }
}
