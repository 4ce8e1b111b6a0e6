package ir.ac.zaldato.bookreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import ir.ac.zaldato.bookreader.tools.WebUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs the stand-in server (stubs/server) for a test, with WebUtil's server URLs pointed at it. */
public class StubServerRule extends ExternalResource {
    public StubServer server;

    @Override
    protected void before() throws Exception {
        server = StubServer.start(0);
        WebUtil.serverAddress = "http://127.0.0.1:" + server.port();
    }

    @Override
    protected void after() {
        WebUtil.serverAddress = null;
        server.stop();
    }

    /**
     * Runs the step with WebUtil's server URLs at an address where nothing listens, as with the
     * network down, and waits for the app's message of the failed call; then the stand-in answers
     * again.
     */
    public void whileDown(Runnable step) throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            WebUtil.serverAddress = "http://127.0.0.1:" + closed.getLocalPort();
        }
        int toasts = ShadowToast.shownToastCount();
        step.run();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        WebUtil.serverAddress = "http://127.0.0.1:" + server.port();
    }

    /** Runs the main thread's tasks until the condition holds (replies arrive from loopj's threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
