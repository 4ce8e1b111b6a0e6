package ir.misalia.tools.utils;

import ir.misalia.tools.Convert;

/**
 * Persian digits for numbers and text shown to the user; the conversion itself is Convert's.
 */
public class TextUtils {

    public static String toPersianNumeric(long number) {
        return Convert.toPersianNumeric(number);
    }

    /** Swaps the ASCII digits of the text; null stays null. */
    public static String toPersianNumeric(CharSequence text) {
        return text == null ? null : Convert.toPersianNumeric(text.toString());
    }
}
