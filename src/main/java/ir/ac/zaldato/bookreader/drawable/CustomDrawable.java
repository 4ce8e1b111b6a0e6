/*
 * Turns a JSON object of string attributes into a GradientDrawable with per-corner radii, a stroke
 * and a fill colour. parse only copies the raw strings into fields. create later resolves each
 * string through MAttrUtils against the stored Context, builds the drawable once and caches it. So
 * parse must run before create, and fields changed after the first create have no effect.
 */
package ir.ac.zaldato.bookreader.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import ir.ac.zaldato.bookreader.tools.JsonUtils;
import ir.ac.zaldato.bookreader.tools.MAttrUtils;
import ir.misalia.tools.json.JSONObject;

/**
 * Builds a GradientDrawable from json attributes
 */
public class CustomDrawable {


    String cornerRadius, cornerRadiusTopLeft, cornerRadiusTopRight, cornerRadiusBottomLeft, cornerRadiusBottomRight, strokeColor, strokeWidth, solidColor;
    Context context;
    private GradientDrawable drawable = null;

    public CustomDrawable(Context context) {
        this.context = context;
    }

    /**
     * Parses given json object to create new drawable
     */
    public static CustomDrawable parse(Context context, JSONObject obj) {
        CustomDrawable cd = new CustomDrawable(context);
        cd.cornerRadius = JsonUtils.optString(obj, "cornerRadius");
        cd.cornerRadiusTopLeft = JsonUtils.optString(obj, "cornerRadiusTopLeft");
        cd.cornerRadiusTopRight = JsonUtils.optString(obj, "cornerRadiusTopRight");
        cd.cornerRadiusBottomLeft = JsonUtils.optString(obj, "cornerRadiusBottomLeft");
        cd.cornerRadiusBottomRight = JsonUtils.optString(obj, "cornerRadiusBottomRight");
        cd.strokeColor = JsonUtils.optString(obj, "strokeColor");
        cd.strokeWidth = JsonUtils.optString(obj, "strokeWidth");
        cd.solidColor = JsonUtils.optString(obj, "solidColor");
        return cd;
    }

    /**
     * Applies corner radius to drawable
     */
    private void setCorners() {
        float r = MAttrUtils.getDimen(context, cornerRadius);
        // A missing per-corner key becomes -1, so the clamping below falls back to the shared
        // radius.
        float tl = cornerRadiusTopLeft == null ? -1 : MAttrUtils.getDimen(context, cornerRadiusTopLeft);
        float tr = cornerRadiusTopRight == null ? -1 : MAttrUtils.getDimen(context, cornerRadiusTopRight);
        float bl = cornerRadiusBottomLeft == null ? -1 : MAttrUtils.getDimen(context, cornerRadiusBottomLeft);
        float br = cornerRadiusBottomRight == null ? -1 : MAttrUtils.getDimen(context, cornerRadiusBottomRight);

        // Negative values mean unset. For example, cornerRadius resolving to 16 with only topLeft
        // resolving to 4 gives 4, 16, 16, 16 for top-left, top-right, bottom-right and
        // bottom-left.
        if (r < 0) r = 0;
        if (tl < 0) tl = r;
        if (tr < 0) tr = r;
        if (bl < 0) bl = r;
        if (br < 0) br = r;

        // GradientDrawable takes x/y pairs clockwise from top-left, hence bottom-right comes
        // before bottom-left.
        drawable.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
    }

    /**
     * Applies strokeColor to drawable
     */
    private void setStroke() {
        // Any exception while resolving width or colour is swallowed, leaving the drawable without
        // a stroke.
        try {

            int width = MAttrUtils.getDimen(context, strokeWidth);
            int color = MAttrUtils.getColor(context, strokeColor);

            drawable.setStroke(width, color);
        } catch (Exception ex) {
        }
    }


    /**
     * Sets solidColor color
     */
    private void setSolid() {
        try {
            // A null or empty solidColor leaves the fill untouched.
            if (solidColor == null || solidColor.isEmpty()) {
                return;
            }

            drawable.setColor(MAttrUtils.getColor(context, solidColor));
        } catch (Exception e) {
        }
    }


    /**
     * Gets drawable, creating it on first call
     */
    public Drawable create() {
        // The helpers dereference drawable, so it must be assigned before they run; later calls
        // return the same cached instance.
        if (drawable == null) {
            drawable = new GradientDrawable();
            setCorners();
            setStroke();
            setSolid();
        }

        return drawable;
    }

}
