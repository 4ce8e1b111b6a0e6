/*
 * Loads typefaces from the app's assets and keeps them in a static map, so each address is read
 * once. get resolves an address, turning a trailing _BOLD suffix into a bold variant of the base
 * file. It falls back to the IRAN_YEKAN font for null or empty input. getFontAddress maps short
 * font names to these addresses.
 */
package ir.misalia.tools;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    public static final String NASIM = "fonts/IRANSansMobile_Light.ttf";
    public static final String NASIM_BOLD = "fonts/IRANSansMobile_Light.ttf_BOLD";
    public static final String PARASTOO = "fonts/parastoo.ttf";
    public static final String IRAN_YEKAN = "fonts/iranyekan/iranyekanweblight.ttf";
    public static final String MITRA = "fonts/mitra.ttf";
    public static final String DEFAULT_FA_NUM = "fonts/iransans_light_fa.ttf";
    public static final String FONT_ICON = "fonts/icon_font.ttf";

    private static HashMap<String, Typeface> fonts = new HashMap<>();

    /**
     * @param context
     * @param address use by : ir.misalia.tools.FontCache.NASIM etc...
     * @return Typeface
     */
    public static Typeface get(Context context, String address) {

        // getFontAddress returns an empty string for unknown names, so those callers get the
        // default font here.
        if (address == null || address.isEmpty())
            return get(context, IRAN_YEKAN);

        Typeface typeface = fonts.get(address);
        if (typeface == null) {
            String realAddress = address;
            boolean isBold = false;
            if (address.endsWith("_BOLD")) {
                isBold = true;
                // Cuts at the last underscore, so NASIM_BOLD's address loads the same asset as
                // NASIM and then derives a bold style from it.
                realAddress = address.substring(0, address.lastIndexOf("_"));
            }
            typeface = Typeface.createFromAsset(context.getAssets(), realAddress);
            if (isBold)
                typeface = Typeface.create(typeface, Typeface.BOLD);
            // Keyed by the address as given, so plain and _BOLD entries are cached separately.
            fonts.put(address, typeface); // add to list to cache
        }
        return typeface;
    }



    /**
     * Returns default font :
     *
     * @return Typeface
     */
    public static Typeface Default(Context context) {
        return get(context, IRAN_YEKAN);
    }


    public static String getFontAddress(String fontName) {
        String fontAddress = "";
        switch (fontName) {
            case "nasim":
                fontAddress = NASIM;
                break;
            case "parastoo":
                fontAddress = PARASTOO;
                break;
            case "mitra":
                fontAddress = MITRA;
                break;
            case "iranyekan":
                fontAddress = IRAN_YEKAN;
                break;
        }
        return fontAddress;
    }
}
