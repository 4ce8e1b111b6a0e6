package ir.ac.zaldato.bookreader.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Requests as the store's screens make them, answered by the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class WebUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer server;
    private WebResponse response;
    private boolean succeeded;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0);
        WebUtil.serverAddress = "http://127.0.0.1:" + server.port();
    }

    @After
    public void stopServer() {
        server.stop();
        WebUtil.serverAddress = null;
    }

    private void post(WebUtil request) throws InterruptedException {
        request.postAsync(1, new WebUtil.Callback() {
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
        for (int i = 0; response == null && i < 1500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer", response);
    }

    @Test
    public void homeGroupsComeBack() throws Exception {
        post(WebUtil.makeRequest(context, "https://mobileadmin.library.example/Api/GetProductsForHome.ashx"));

        assertTrue(succeeded);
        JSONArray groups = response.getResultJSONArray();
        assertTrue(groups.length() > 0);
        assertTrue(groups.optJSONObject(0).optJSONArray("items").length() > 0);
    }

    @Test
    public void refusedCallGivesErrorText() throws Exception {
        // the profile of a user who has not logged in
        post(WebUtil.makeRequest(context, "https://mobileadmin.example/api/userapi.ashx").addPostParam("func", "profile"));

        assertTrue(succeeded);
        assertNull(response.getResultJSONObject());
        JSONObject error = new JSONObject(response.getResponseText()).optJSONObject("Error");
        assertEquals("لطفا ابتدا وارد شوید", error.optString("Text"));
    }

    @Test
    public void serverDownFailsAndTellsUser() throws Exception {
        server.stop();
        post(WebUtil.makeRequest(context, "https://mobileadmin.library.example/Api/GetProductsForHome.ashx"));

        assertFalse(succeeded);
        assertNotNull(response.exception);
        assertNull(response.getResponseText());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertTrue(toast.getText().toString().startsWith("خطا در بارگذاری اطلاعات!"));
    }
}
