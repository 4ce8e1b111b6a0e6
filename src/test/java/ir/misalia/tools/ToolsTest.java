/*
 * Exercises helper classes under Robolectric, which supplies the Application, package manager and
 * thread handlers off-device. Server replies are parsed into JSON, deserialized into PersonInfo,
 * and saved and loaded again. The tests also cover JSON and Base64 errors, Persian digits and
 * number words, and manifest meta-data with defaults. The remaining cases are the
 * uncaught-exception chain and an encrypt/decrypt round trip.
 */
package ir.misalia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.json.JSONException;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.Manifest;
import ir.misalia.tools.utils.TextUtils;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Holds the body as UTF-8 bytes with that encoding named, so the getResult methods parse
     * exactly the text passed in.
     */
    private static WebResponse reply(String body) {
        WebResponse response = new WebResponse();
        response.bytes = body.getBytes(StandardCharsets.UTF_8);
        response.encoding = "UTF-8";
        return response;
    }

    @Test
    public void serverReplyDeserializesAndLoginSurvivesSaveLoad() throws Exception {
        WebResponse response = reply("{\"Result\":{\"userId\":7,\"name\":\"علی\",\"family\":\"رضایی\","
                + "\"token\":\"t1\",\"mobile\":\"09120000000\",\"balance\":\"1500\",\"extra\":null},\"Error\":{}}");
        // Deserializes the Result member. balance arrives as the string "1500" yet reads back as
        // the number 1500.
        PersonInfo person = response.getResultJSONObject().deserialize(PersonInfo.class);
        assertEquals(7, person.userId);
        assertEquals("علی", person.name);
        assertEquals(1500, person.balance);

        person.save(RuntimeEnvironment.getApplication());
        PersonInfo loaded = PersonInfo.load(RuntimeEnvironment.getApplication());
        // The round trip is checked through toString, so every field it prints must survive save
        // and load.
        assertEquals(person.toString(), loaded.toString());

        JSONObject comments = new JSONObject("{\"Result\":{\"comments\":{\"Comments\":[{\"Id\":3}],\"Count\":1}}}");
        JSONObject first = comments.getJSONObject("Result").optJSONObject("comments")
                .getJSONArray("Comments").getJSONObject(0);
        assertEquals(3, first.optInt("Id"));
    }

    @Test
    public void malformedTextThrowsJSONException() {
        try {
            new JSONObject("{\"Result\": [1, 2");
            fail();
        } catch (JSONException expected) {
        }
        try {
            new JSONObject("{\"Result\":1}").getJSONObject("Result");
            fail();
        } catch (JSONException expected) {
        }
        // A non-JSON body such as an HTML error page yields null rather than an exception, and an
        // empty body yields the given default.
        assertNull(reply("<html>500</html>").getResultJSONObject());
        assertEquals(-1, reply("").getResultInt(-1));
    }

    @Test
    public void base64RoundTripAndBadInput() throws Exception {
        byte[] data = "موبایل 0912".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(data, Base64.decode(Base64.encode(data)));
        try {
            // Five characters leave one past the last full group of four, too few bits for a byte,
            // so decoding throws.
            Base64.decode("QUJDR");
            fail();
        } catch (Base64DecoderException expected) {
        }
    }

    @Test
    public void toPersianNumeric() {
        assertEquals("صفحه \u0661\u0662", TextUtils.toPersianNumeric("صفحه 12"));
        assertEquals("\u0662\u0660\u0665", TextUtils.toPersianNumeric(205));
        assertEquals("-\u0661\u0662", TextUtils.toPersianNumeric(-12));
        // The cast selects the CharSequence overload.
        assertNull(TextUtils.toPersianNumeric((CharSequence) null));
    }

    @Test
    public void spellsNumbersInPersianWords() {
        // 1000005 has empty thousands and hundreds groups, which add no words; the expected text,
        // two spaces included, is matched exactly.
        assertEquals("یک میلیون  و پنج", Convert.toHoroof(1000005L));
        assertEquals("منفی بیست و پنج", Convert.toHoroof(-25));
    }

    @Test
    public void missingMetaDataGivesTheDefault() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("channel", "store");
        // The shadow package manager owns the installed package info, so meta-data placed there is
        // what readMetaData finds.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("store", Manifest.readMetaData(app, "channel", "none"));
        assertEquals("none", Manifest.readMetaData(app, "market", "none"));
        assertEquals(3, Manifest.readMetaData(app, "version", 3));
    }

    @Test
    public void uncaughtExceptionReachesTheListenerAndThePreviousHandler() {
        // The default handler is JVM-wide, so the previous one is saved here and restored in
        // finally for later tests.
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        List<String> calls = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add("system " + e.getMessage()));
            MUtilConfig.init(true, "BookReader", true, (thread, e) -> calls.add("app " + e.getMessage()));
            // Calls the installed handler directly, so nothing is thrown on a real thread. The
            // recorded order shows the listener runs before the earlier handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            assertEquals("[app boom, system boom]", calls.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }

    @Test
    public void cryptoRoundTripWithBuiltInKey() throws Exception {
        byte[] book = "<html>فصل 1</html>".getBytes(StandardCharsets.UTF_8);
        // With null key arguments CryptoUtils uses its built-in key; empty strings decrypt the
        // same bytes.
        byte[] sealed = CryptoUtils.encrypt(null, null, book);
        assertArrayEquals(book, CryptoUtils.decrypt(null, null, sealed));
        assertArrayEquals(book, CryptoUtils.decrypt("", "", sealed));
    }
}
