/*
 * Converts loosely typed attribute values into Android values: colors, drawables, pixel
 * dimensions, numbers, booleans, gravity flags and scale types. Every method is static and keeps
 * no state. Most take an Object and branch on its runtime type (Integer, Float, String,
 * JSONObject, JSONArray), so the same attribute can arrive as a number, a unit-suffixed string or
 * a resource reference. References such as @color/x and @dimen/x are resolved through ParsingUtil
 * against either the app package or the "android" package. The numeric getters turn bad input into
 * 0, or -1 in getFloat, while getBoolean and getScaleType let parse errors propagate.
 */
package ir.ac.zaldato.bookreader.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.ac.zaldato.bookreader.drawable.CustomDrawable;
import ir.ac.zaldato.bookreader.drawable.MStateDrawable;
import ir.ac.zaldato.bookreader.tools.iconify.ParsingUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.NumberUtils;
import ir.misalia.tools.utils.ScreenUtils;

import java.lang.reflect.Field;

public class MAttrUtils {

    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and BitmapFactory returns
     * null when the bytes are not a decodable image.
     */
    public static Bitmap getBitmapFromBase64(String base64) {
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Wraps the decoded bitmap using the system Resources, so the bitmap is given the system
     * display metrics rather than the app's own resources.
     */
    public static Drawable getDrawableFromBase64(String base64) {
        return new BitmapDrawable(Resources.getSystem(), getBitmapFromBase64(base64));
    }

    /**
     * The literal text "null", ignoring case and surrounding spaces, maps to 0, the same id
     * getIdentifier returns for a name it cannot find.
     */
    public static int getDrawableId(Context context, String name) {
        if (name.trim().equalsIgnoreCase("null"))
            return 0;
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string",
                context.getPackageName());
    }

    public static int getColor(Context context, String color) {

        // The hex digits are parsed as a long so that eight digits with a high alpha fit before
        // narrowing. For example, "0xFF00FF00" parses to 4278255360, and the int cast keeps the
        // bits as opaque green.
        if (color.startsWith("0x"))
            return (int) Long.parseLong(color.substring(2), 16);
        // Short forms are widened by doubling each digit; the "#" is not matched by the pattern.
        // For example, "#abc" becomes "#aabbcc" and "#fabc" becomes "#ffaabbcc".
        if (color.startsWith("#") && (color.length() == 5 || color.length() == 4))
            color = color.replaceAll("([a-zA-Z0-9])", "$1$1");

        if (color.matches("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$"))
            return Color.parseColor(color);

        // The substring offsets 7 and 15 are the lengths of "@color/" and "@android:color/",
        // leaving only the resource name.
        if (color.matches("@color/(.*)"))
            return ParsingUtil.getColorFromResource(context, context.getPackageName(), color.substring(7));
        else if (color.matches("@android:color/(.*)"))
            return ParsingUtil.getColorFromResource(context, "android", color.substring(15));

        return 0;
    }


    /**
     * A String must be "Base64;" followed by at least one character, or start with "icon_". A
     * JSONObject is parsed into a CustomDrawable and a JSONArray into a state drawable. Parse
     * failures are logged and give null, as do all other inputs.
     */
    public static Drawable getDrawable(Context context, Object value) {
        if (value instanceof String) {
            String valStr = (String) value;
            if (valStr.startsWith("Base64;") && valStr.length() > 7)
                return getDrawableFromBase64(valStr.substring(7));
            else if (valStr.startsWith("icon_"))
                return FontIconCache.get(context, valStr);
        } else if (value instanceof JSONObject) {
            try {
                return CustomDrawable.parse(context, JSONObject.class.cast(value)).create();
            } catch (Exception ex) {
                MLog.e("drawable error", ex);
                return null;
            }
        } else if (value instanceof JSONArray) {
            try {
                return new MStateDrawable(context, JSONArray.class.cast(value)).get();
            } catch (Exception ex) {
                MLog.e("drawable error", ex);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns -1 both for unparseable strings and for unsupported types such as Long or null, so
     * -1 is the failure value. An Integer is widened without a cast error.
     */
    public static float getFloat(Object value) {
        if (value instanceof Float)
            return (float) Float.class.cast(value);
        else if (value instanceof Integer)
            return (int) Integer.class.cast(value);
        else if (value instanceof String) {
            try {
                return Float.parseFloat(value.toString());
            } catch (Exception ex) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Yields pixels or a LayoutParams constant. The unit suffix is checked before the keywords,
     * and a numeric prefix that does not parse throws NumberFormatException instead of returning
     * 0.
     */
    public static int getDimen(Context context, Object value) {
        if (value instanceof Integer)
            return Integer.class.cast(value);
        if (value instanceof Float)
            return (int) getFloat(value);
        if (value instanceof String) {
            String dimen = value.toString();
            if (dimen == null || dimen.trim().isEmpty())
                return 0;
            // The "dp" and "sp" values go through ScreenUtils for density scaling; "px" must be an
            // integer, so "12.5px" throws.
            if (dimen.endsWith("dp"))
                return ScreenUtils.dpToPxInt(Float.parseFloat(dimen.substring(0, dimen.length() - 2)));
            if (dimen.endsWith("sp"))
                return (int) ScreenUtils.spToPx(Float.parseFloat(dimen.substring(0, dimen.length() - 2)));
            if (dimen.endsWith("px"))
                return Integer.parseInt(dimen.substring(0, dimen.length() - 2));
            // A percentage is taken of ScreenUtils.deviceWidth(). For example, "50%" with a width
            // of 1080 gives 0.5 * 1080 = 540.
            if (dimen.endsWith("%"))
                return (int) ((Float.parseFloat(dimen.substring(0, dimen.length() - 1)) / 100f) * ScreenUtils.deviceWidth());
            // A trailing "*" yields 0 pixels.
            if (dimen.endsWith("*"))
                return 0;

            // These keywords map to the LayoutParams sentinels -1 (MATCH_PARENT) and -2
            // (WRAP_CONTENT).
            if (dimen.equalsIgnoreCase("match_parent"))
                return ViewGroup.LayoutParams.MATCH_PARENT;
            if (dimen.equalsIgnoreCase("wrap_content")) {
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // A negative pixel size returned by ParsingUtil is clamped to 0.
            if (dimen.matches("@dimen/(.*)")) {
                float iconSizePx = ParsingUtil.getPxFromDimen(context, context.getPackageName(), dimen.substring(7));
                return iconSizePx < 0 ? 0 : (int) iconSizePx;
            }
            if (dimen.matches("@android:dimen/(.*)")) {
                float iconSizePx = ParsingUtil.getPxFromDimen(context, "android", dimen.substring(15));
                return iconSizePx < 0 ? 0 : (int) iconSizePx;
            }
            // Any other string, such as a bare number, goes to NumberUtils.toInt with a default of
            // 0.
            return NumberUtils.toInt(dimen, 0);
        }
        return 0;
    }

    /**
     * A Float is truncated toward zero, so 2.9f gives 2. A string like "3.5" fails
     * Integer.parseInt and gives 0, as does any unsupported type.
     */
    public static int getInt(Object value) {
        try {
            if (value instanceof Integer)
                return (int) Integer.class.cast(value);
            else if (value instanceof Float)
                return (int) getFloat(value);
            else if (value instanceof String)
                return Integer.parseInt(value.toString());
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Same rules as getInt, widened to long; a Float goes through getFloat and is truncated.
     */
    public static long getLong(Object value) {
        try {
            if (value instanceof Long)
                return (long) Long.class.cast(value);
            else if (value instanceof Integer)
                return (int) Integer.class.cast(value);
            else if (value instanceof Float)
                return (long) getFloat(value);
            else if (value instanceof String)
                return Long.parseLong(value.toString());
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Wider numbers are narrowed by cast, which keeps only the low 8 bits. For example, 300
     * becomes 44 and 255 becomes -1, while a string outside -128..127 fails to parse and gives 0.
     */
    public static byte getByte(Object value) {
        try {
            if (value instanceof Byte)
                return (byte) Byte.class.cast(value);
            else if (value instanceof Long)
                return (byte) ((long) Long.class.cast(value));
            else if (value instanceof Integer)
                return (byte) ((int) Integer.class.cast(value));
            else if (value instanceof Float)
                return (byte) ((float) Float.class.cast(value));
            else if (value instanceof String)
                return Byte.parseByte(value.toString());
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Casts keep only the low 16 bits, so 70000 becomes 70000 - 65536 = 4464. A Byte keeps its
     * sign.
     */
    public static short getShort(Object value) {
        try {
            if (value instanceof Short)
                return (short) Short.class.cast(value);
            else if (value instanceof Byte)
                return (byte) Byte.class.cast(value);
            else if (value instanceof Long)
                return (short) ((long) Long.class.cast(value));
            else if (value instanceof Integer)
                return (short) ((int) Integer.class.cast(value));
            else if (value instanceof Float)
                return (short) ((float) Float.class.cast(value));
            else if (value instanceof String)
                return Short.parseShort(value.toString());
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * Accepts "t", "f", "true" and "false" in any case. Otherwise the text must be an integer,
     * where a positive value is true and 0 or a negative value is false. A null argument or
     * non-numeric text throws.
     */
    public static boolean getBoolean(Object val) {
        if (val instanceof Boolean)
            return Boolean.class.cast(val);
        String value = val.toString();
        if (value.equalsIgnoreCase("t"))
            return true;
        else if (value.equalsIgnoreCase("f"))
            return false;
        else if (value.equalsIgnoreCase("true"))
            return true;
        else if (value.equalsIgnoreCase("false"))
            return false;
        // For example, "2" gives true, while "0" and "-1" give false.
        return Integer.parseInt(value) <= 0 ? false : true;
    }

    /**
     * A JSONArray such as ["center_vertical","right"] is joined into "center_vertical|right|". Any
     * other value uses its toString form.
     */
    public static int getGravity(Object value) {
        String g = "";
        if (value instanceof JSONArray) {
            JSONArray arr = JSONArray.class.cast(value);
            for (int i = 0; i < arr.length(); i++) {
                g = g + arr.optString(i) + "|";
            }
        } else
            g = value.toString();
        return getGravityString(g);
    }

    private static int getGravityString(String value) {
        // The pattern splits on pipes and whitespace alike, so "top | left" and "TOP LEFT" both
        // give the names TOP and LEFT.
        String[] vars = value.toUpperCase().split("[|\\s]+");
        try {
            int ret = 0;
            for (String v : vars) {
                if (v.isEmpty()) continue;
                // Each name must be a public field of Gravity, which are static int constants, and
                // their values are OR-ed together. A single unknown name throws
                // NoSuchFieldException and discards the whole result.
                Field fieldRequested = Gravity.class.getField(v);
                if (fieldRequested != null)
                    ret |= (int) fieldRequested.get(Gravity.class);
            }
            return ret;
        } catch (Exception e) {
            // On any lookup failure the result is Gravity.LEFT, not the partial combination.
            return Gravity.LEFT;
        }
    }

    /**
     * "center_crop" maps to CENTER_CROP. An unknown name throws IllegalArgumentException.
     */
    public static ImageView.ScaleType getScaleType(Object value) {
        return ImageView.ScaleType.valueOf(value.toString().toUpperCase());
    }

    /**
     * Looks up a public field by trimmed name and reads it without an instance, as is done for
     * constants. A missing field, an access error or a field that cannot be read this way returns
     * defaultValue.
     */
    public static Object getValueOf(Class clazz, String value, Object defaultValue) {
        try {
            Field fieldRequested = clazz.getField(value.trim());
            if (fieldRequested != null)
                return fieldRequested.get(clazz);
        } catch (Exception e) {
        }
        return defaultValue;
    }

}
