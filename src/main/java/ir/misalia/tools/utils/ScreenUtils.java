package ir.misalia.tools.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Unit conversions by the screen's display metrics, read without a Context.
 */
public class ScreenUtils {

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(float dp) {
        return dp * metrics().density;
    }

    public static int dpToPxInt(float dp) {
        return (int) (dpToPx(dp) + 0.5f);
    }

    public static float spToPx(float sp) {
        return sp * metrics().scaledDensity;
    }

    public static float pxToDp(float px) {
        return px / metrics().density;
    }

    public static int pxToDpCeilInt(float px) {
        return (int) Math.ceil(pxToDp(px));
    }

    public static int deviceWidth() {
        return metrics().widthPixels;
    }
}
