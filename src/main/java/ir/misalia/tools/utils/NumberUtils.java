package ir.misalia.tools.utils;

import ir.misalia.tools.Convert;

public class NumberUtils {

    /** Convert.toInt's reading of the text, with defValue where that finds no int. */
    public static int toInt(String text, int defValue) {
        int value = Convert.toInt(text);
        return value == -1 && !"-1".equals(text) ? defValue : value;
    }
}
