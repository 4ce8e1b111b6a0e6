/*
 * Keeps the application context for the reader's classes that have no Context of their own
 * (EpubInfo, Constant).
 */
package ir.ac.zaldato.epubreader.model;

import android.content.Context;

public class AppUtils {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
