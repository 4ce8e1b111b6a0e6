/*
 * Holds global settings for the logging tools: the log tag, the debug switch MLog checks, and
 * whether ExceptionHandler is installed as the default uncaught-exception handler. getInstance
 * lazily creates a default instance. init replaces it with a configured one and records whichever
 * handler was installed before.
 */
package ir.misalia.tools;

public class MUtilConfig {

    private static MUtilConfig instance = null;

    // Fields

    private String tag;

    private boolean isDebug;

    /**
     * The default handler installed when the instance was made (init takes it again), which turning
     * handling off puts back.
     */
    private Thread.UncaughtExceptionHandler rootHandler = null;

    private boolean handleException;

    private ExceptionHandler.UncaughtExceptionListener uncaughtExceptionListener;

    private MUtilConfig() {
        rootHandler = Thread.getDefaultUncaughtExceptionHandler();

        tag = "MUtilTag";

        isDebug = true;
        handleException = false;
    }

    public ExceptionHandler.UncaughtExceptionListener getUncaughtExceptionListener() {
        return uncaughtExceptionListener;
    }

    public void setUncaughtExceptionListener(ExceptionHandler.UncaughtExceptionListener uncaughtExceptionListener) {
        this.uncaughtExceptionListener = uncaughtExceptionListener;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isHandleException() {
        return handleException;
    }

    public void setHandleException(boolean handleException) {
        if (this.handleException == handleException) // is same
            return;
        this.handleException = handleException;
        // The listener is read once here, so a listener set later does not reach a handler already
        // installed.
        if (handleException)
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(getUncaughtExceptionListener()));
        else
            Thread.setDefaultUncaughtExceptionHandler(rootHandler);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }


    // Lazily created singleton
    public static MUtilConfig getInstance() {
        if (instance == null)
            instance = new MUtilConfig();
        return instance;
    }

    public static void init(boolean debug, String logTag, boolean handleException, ExceptionHandler.UncaughtExceptionListener listener) {
        MUtilConfig.instance = new MUtilConfig();
        MUtilConfig.instance.setTag(logTag);
        // Captured before setHandleException so disabling later restores this handler; the
        // listener is set first so the installed handler receives it. The fresh instance starts
        // with handling off, so passing false changes nothing.
        MUtilConfig.instance.rootHandler = Thread.getDefaultUncaughtExceptionHandler();
        MUtilConfig.instance.setUncaughtExceptionListener(listener);
        MUtilConfig.instance.setHandleException(handleException);
        MUtilConfig.instance.setDebug(debug);
    }
}
