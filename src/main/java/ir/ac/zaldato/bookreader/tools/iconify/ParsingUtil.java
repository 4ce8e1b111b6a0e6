/*
 * Turns icon names into glyph strings and resource names into colours and sizes. getIcon looks
 * first for a FontIcon constant and then for a string resource. parse uses getIcon to replace each
 * {icon_x} marker in a text with its glyph, in the icon font. The two resource helpers return a
 * sentinel value instead of failing when a name is not found.
 */
package ir.ac.zaldato.bookreader.tools.iconify;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import ir.ac.zaldato.bookreader.tools.FontIcon;
import ir.misalia.tools.FontCache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resource lookups for icon specs and colour/dimension names, and {icon_x} markers in text
 * turned into glyphs of the icon font (fonts/icon_font.ttf).
 */
public class ParsingUtil {

    /**
     * Only lower-case letters, digits and underscores after "icon_" match; other braces are left
     * as plain text.
     */
    private static final Pattern ICON = Pattern.compile("\\{(icon_[a-z0-9_]+)\\}");

    /**
     * The glyph of an icon name: a FontIcon constant, else an icon string resource; null if none.
     */
    public static String getIcon(Context context, String name) {
        try {
            // Any failure here falls through to the string resource lookup: a missing field, or
            // one that is not a static char.
            return String.valueOf(FontIcon.class.getField(name).getChar(null));
        } catch (Exception e) {
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            return id == 0 ? null : context.getString(id);
        }
    }

    public static CharSequence parse(Context context, CharSequence text) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        Matcher m = ICON.matcher(text);
        // The matcher scans the original text while the builder shrinks, so shift holds how much
        // shorter the builder is. For "{icon_a} {icon_b}" with one-char glyphs, the first
        // replacement gives shift 7. The second marker, at 9, is then replaced at 2.
        int shift = 0;
        while (m.find()) {
            String icon = getIcon(context, m.group(1));
            // An unknown name leaves its marker as it is and does not change shift.
            if (icon == null)
                continue;
            int start = m.start() - shift;
            sb.replace(start, m.end() - shift, icon);
            sb.setSpan(new IconSpan(FontCache.get(context, FontCache.FONT_ICON)), start, start + icon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            shift += m.end() - m.start() - icon.length();
        }
        return sb;
    }

    public static int getColorFromResource(Context context, String packageName, String name) {
        int id = context.getResources().getIdentifier(name, "color", packageName);
        // A missing colour gives 0, which is also fully transparent black, so a caller cannot tell
        // the two apart.
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    /**
     * The pixel size of a dimension resource, -1 if there is none of that name.
     */
    public static float getPxFromDimen(Context context, String packageName, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", packageName);
        return id == 0 ? -1 : context.getResources().getDimension(id);
    }

    /**
     * Sets the typeface for both measuring and drawing, so the glyph's width is measured in the
     * icon font it is drawn with.
     */
    private static class IconSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        IconSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.setTypeface(typeface);
        }
    }
}
