/*
 * Process-wide uncaught-exception handler that MUtilConfig installs: it logs the throwable through
 * MLog, which prints only in debug mode, then hands it to an optional listener.
 */
package ir.misalia.tools;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    public UncaughtExceptionListener onUncautExceptionListener;

    public ExceptionHandler(UncaughtExceptionListener listener) {
        this.onUncautExceptionListener = listener;
    }

    public void uncaughtException(Thread thread, final Throwable e) {

        MLog.e(e);

        if (onUncautExceptionListener != null)
            onUncautExceptionListener.uncaughtException(thread, e);

    }


    public interface UncaughtExceptionListener {
        void uncaughtException(Thread thread, Throwable e);
    }

}
