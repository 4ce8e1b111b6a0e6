/*
 * Sends a POST through WebUtil while the test server is stopped and checks the failure path.
 * onFail must receive a response holding an exception and no text, onSuccess must never run, and a
 * toast with a fixed message must appear. Both callbacks store into fields of the test, and
 * waitFor polls those fields because postAsync returns before either callback runs.
 */
package ir.ac.zaldato.bookreader.tools;

import static ir.ac.zaldato.bookreader.StubServerRule.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import ir.ac.zaldato.bookreader.StubServerRule;
import ir.misalia.tools.WebResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A request as the store's screens make it, when the server (stubs/server) does not answer. */
@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {

    @Rule
    public final StubServerRule stub = new StubServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private WebResponse response;
    private boolean succeeded;

    @Test
    public void serverDownFailsAndTellsUser() throws Exception {
        // The server is stopped before the request so the connection itself fails instead of
        // returning an error page.
        stub.server.stop();
        // Request code 1 is handed back to whichever callback runs.
        WebUtil.makeRequest(context, "https://mobileadmin.library.example/Api/GetProductsForHome.ashx").postAsync(1, new WebUtil.Callback() {
            @Override
            public void onSuccess(int requestCode, WebResponse r) {
                succeeded = true;
                response = r;
            }

            @Override
            public void onFail(int requestCode, WebResponse r) {
                response = r;
            }
        });
        // Both callbacks set response, so the wait ends on either outcome and succeeded tells
        // which one it was.
        waitFor(() -> response != null);

        assertFalse(succeeded);
        assertNotNull(response.exception);
        assertNull(response.getResponseText());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        // Only the message's prefix is compared, so any text the toast appends after it still
        // passes.
        assertTrue(toast.getText().toString().startsWith("خطا در بارگذاری اطلاعات!"));
    }
}
