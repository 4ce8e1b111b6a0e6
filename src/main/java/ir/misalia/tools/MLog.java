/*
 * Debug-only logging wrappers around android.util.Log. Every call reads the tag and debug flag
 * from the MUtilConfig singleton at call time, so changes made by init or setDebug apply to the
 * next log line. getThrowableString formats a throwable and its whole cause chain as readable text
 * for the error methods.
 */
package ir.misalia.tools;

import android.util.Log;

/**
 * Logs class
 * prints only in debug mode
 */
public class MLog {
    public static void d(String msg) {
        if (MUtilConfig.getInstance().isDebug())
            Log.d(MUtilConfig.getInstance().getTag(), "" + msg);
    }

    public static void d(int msg) {
        if (MUtilConfig.getInstance().isDebug())
            Log.d(MUtilConfig.getInstance().getTag(), String.valueOf(msg));
    }

    public static void d(long msg) {
        if (MUtilConfig.getInstance().isDebug())
            Log.d(MUtilConfig.getInstance().getTag(), String.valueOf(msg));
    }

    public static void d(byte msg) {
        if (MUtilConfig.getInstance().isDebug())
            Log.d(MUtilConfig.getInstance().getTag(), String.valueOf(msg));
    }

    public static void d(Object object) {
        if (MUtilConfig.getInstance().isDebug())
            Log.d(MUtilConfig.getInstance().getTag(), object == null ? "" : object.toString());
    }


    public static String getThrowableString(Throwable throwable) {
        Throwable cause = throwable;
        StringBuilder str = new StringBuilder();
        str.append("----------- ERROR OCCURED -------------\n");
        String margin = "";
        while (cause != null) {
            str.append(margin);
            str.append("Caused by : " + cause.getMessage() + "\n");
            // Each level of the cause chain is indented two more spaces than the one before it.
            margin += "  ";
            for (StackTraceElement item : cause.getStackTrace()) {
                String className = item.getClassName();
                // Frames print as the full class name and method, then SimpleName.java:line; for
                // "a.b.Foo" the short name is "Foo".
                className = className.substring(className.lastIndexOf(".") + 1);
                String functionName = item.getMethodName();
                int line = item.getLineNumber();
                str.append(margin);
                str.append(item.getClassName() + "." + functionName + "(" + className + ".java:" + line + ")\n");
            }
            if (cause.getCause() != null)
                str.append("    \n");
            cause = cause.getCause();
        }
        str.append("----------- END -------------");
        return str.toString();

    }


    public static void e(String msg) {
        if (MUtilConfig.getInstance().isDebug())
            Log.e(MUtilConfig.getInstance().getTag(), msg);
    }

    public static void e(String msg, Throwable e) {
        if (MUtilConfig.getInstance().isDebug())
            Log.e(MUtilConfig.getInstance().getTag(), msg + MLog.getThrowableString(e), e);
    }

    public static void e(Throwable e) {

        if (MUtilConfig.getInstance().isDebug())
            Log.e(MUtilConfig.getInstance().getTag(), MLog.getThrowableString(e));
    }


}
