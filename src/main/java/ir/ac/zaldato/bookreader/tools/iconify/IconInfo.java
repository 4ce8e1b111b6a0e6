package ir.ac.zaldato.bookreader.tools.iconify;

import android.content.Context;
import android.graphics.Color;

import ir.ac.zaldato.bookreader.tools.MAttrUtils;
import ir.misalia.tools.utils.ScreenUtils;

/**
 * An icon spec as drawable/FontIconDrawable takes it: the icon's name (a FontIcon constant or an
 * icon string resource, e.g. "icon_bookmark") followed, space separated, by any of a size
 * (16dp, 12sp, 20px, @dimen/x), a colour (#rgb, #rrggbb, 0xaarrggbb, @color/x), bold, italic and
 * a rotation (90deg).
 */
public class IconInfo {
    public boolean hasValue;
    public boolean bold;
    public boolean italic;
    public float iconSizePx = ScreenUtils.dpToPxInt(16);
    public int iconColor = Color.BLACK;
    public String iconStr;
    public float degree;

    public IconInfo(Context context, String spec) {
        String[] parts = spec == null ? new String[0] : spec.trim().split("\\s+");
        if (parts.length == 0 || (iconStr = ParsingUtil.getIcon(context, parts[0])) == null)
            return;
        hasValue = true;
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i];
            if (p.equalsIgnoreCase("bold"))
                bold = true;
            else if (p.equalsIgnoreCase("italic"))
                italic = true;
            else if (p.endsWith("deg"))
                degree = Float.parseFloat(p.substring(0, p.length() - 3));
            else if (p.startsWith("#") || p.startsWith("0x") || p.contains("color/"))
                iconColor = MAttrUtils.getColor(context, p);
            else
                iconSizePx = MAttrUtils.getDimen(context, p);
        }
    }
}
