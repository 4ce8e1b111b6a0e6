/*
 * Checks that a string is a non-null web URL, using Android's built-in pattern.
 */
package ir.misalia.tools;

import android.util.Patterns;

public class Validation {

    public static boolean isValidWebUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }
}
