/*
 * Process-wide uncaught-exception handler that MUtilConfig installs: it logs the throwable through
 * MLog, which prints only in debug mode, then hands it to an optional listener and, even if that
 * throws, to the default handler that was installed before this one (on Android, the one that
 * ends the process).
 */
package ir.misalia.tools;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public UncaughtExceptionListener uncaughtExceptionListener;

    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public ExceptionHandler(UncaughtExceptionListener listener) {
        this.uncaughtExceptionListener = listener;
    }

    public void uncaughtException(Thread thread, final Throwable e) {

        MLog.e(e);

        try {
            if (uncaughtExceptionListener != null)
                uncaughtExceptionListener.uncaughtException(thread, e);
        } finally {
            if (previousHandler != null)
                previousHandler.uncaughtException(thread, e);
        }

    }


    public interface UncaughtExceptionListener {
        void uncaughtException(Thread thread, Throwable e);
    }

}
