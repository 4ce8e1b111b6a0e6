/*
 * Builds and sends form-encoded HTTP POST requests to the app's server with the loopj async-http
 * library. A caller gets an instance from makeRequest or the constructor, chains setUrl,
 * setTimeout, setCookie, setEncoding and addPostParam calls, then ends with post(), which blocks
 * and returns a WebResponse, or postAsync(), which reports through a Callback. Both senders first
 * add device and app details and, when one is saved, the person's fields to the same postParams,
 * and rewrite the URL through serverUrl. When isConnected finds no network they send nothing and
 * report errorCode -3 instead.
 */
package ir.ac.zaldato.bookreader.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.util.Base64;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.utils.DeviceTools;

import java.io.ByteArrayOutputStream;
import java.net.SocketException;

public class WebUtil {

    public static final String BASE_URL = "https://mobileadmin.portal.example";
    /**
     * Set only by postAsync and replaced on each call; post() uses a local SyncHttpClient instead.
     */
    private AsyncHttpClient client = null;
    /** Scheme and host put in place of those of every server URL (res/values/config.xml server_url); empty: URLs stay as written. */
    public static String serverAddress = null;

    /**
     * Receives the outcome of postAsync; requestCode is handed back unchanged so one listener can
     * tell several requests apart.
     */
    public interface Callback {
        void onSuccess(int requestCode, WebResponse response);

        void onFail(int requestCode, WebResponse response);
    }

    private String encoding = "UTF-8";
    private String URL;
    private PreferenceActivity.Header[] header;
    /**
     * Collects every field sent by post and postAsync; the chained addPostParam calls,
     * addDeviceInfo and addPersonInfo all write here, so the parameters live as long as this
     * instance.
     */
    private RequestParams postParams = new RequestParams();
    private AsyncHttpResponseHandler callBack;
    private Context context;
    private boolean useCache;
    private int timeOut = 30 * 1000; // 30 sec timeout
    /**
     * Created by the first setCookie call and attached to the client only when present, so cookies
     * must be set before post or postAsync.
     */
    private PersistentCookieStore myCookieStore;
    private String cookie = "";

    public WebUtil(Context context) {
        this.context = context;

    }

    public WebUtil setUrl(String url) {
        this.URL = url;
        return this;

    }

    public String getUrl() {
        return URL;
    }

    public WebUtil setTimeout(int timeout) {
        this.timeOut = timeout;
        return this;
    }

    public static String serverUrl(String url) {
        if (serverAddress == null)
            serverAddress = Application.getContext().getString(R.string.server_url);
        if (url == null || serverAddress.isEmpty())
            return url;
        return url.replaceFirst("^https?://[^/]+", serverAddress);
    }

    public static WebUtil makeRequest(Context context) {
        return makeRequest(context, null);
    }

    public static WebUtil makeRequest(Context context, String url) {
        WebUtil wu = new WebUtil(context);
        wu.URL = url;
        return wu;
    }

    public WebUtil setEncoding(String encoding) {
        this.encoding = encoding;
        return this;

    }

    public WebUtil setCallBack(AsyncHttpResponseHandler callback) {
        this.callBack = callback;
        return this;
    }

    /**
     * PersonInfo.load may return null, in which case no person fields are sent; otherwise name,
     * family, token and mobile are added to every request.
     */
    private WebUtil addPersonInfo() {
        PersonInfo person = PersonInfo.load(context);
        if (person != null) {
            addPostParam("name", person.name);
            addPostParam("family", person.family);
            addPostParam("token", person.token);
            addPostParam("mobile", person.mobile);
        }
        return this;

    }

    /**
     * Splits at the first '=', so "sid=a=b" stores name "sid" with value "a=b"; a string with no
     * '=' adds nothing but still creates the store. The cookie's domain is fixed to the portal
     * host rather than taken from the request URL.
     */
    public WebUtil setCookie(String cookie) {
        if (myCookieStore == null) {
            myCookieStore = new PersistentCookieStore(context);
        }
        String[] params = cookie.split("=", 2);
        if (params.length == 2) {
            BasicClientCookie c = new BasicClientCookie(params[0], params[1]);
            c.setDomain("portal.example");

            myCookieStore.addCookie(c);
        }
        return this;
    }

    /**
     * Sets the User-Agent on the given client and adds OS, app version and build fields as post
     * parameters. Any exception, such as a missing package entry, is swallowed, so the request
     * still goes out with whatever fields were added before it.
     */
    private void addDeviceInfo(AsyncHttpClient client) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            long appVersionCode;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = pInfo.getLongVersionCode();
            } else {
                appVersionCode = pInfo.versionCode;
            }
            client.setUserAgent("PortalApp_v" + appVersionCode +"_"+ pInfo.versionName + " android_"
                    + Build.VERSION.RELEASE + "_r" + Build.VERSION.SDK_INT + "_"
                    + DeviceTools.androidName() + "_" + DeviceTools.getName() + "_"
                    + android.os.Build.DISPLAY);
            addPostParam("__deviceOSSdk", "" + Build.VERSION.SDK_INT);
            addPostParam("__deviceOSVersion", "" + Build.VERSION.RELEASE);
            addPostParam("__deviceOSName", Build.VERSION.CODENAME);
            addPostParam("__appVersion", "" + appVersionCode);
            addPostParam("__appVersinName", pInfo.versionName);
            addPostParam("__appOSName", "android");
            addPostParam("__deviceName", DeviceTools.getName());
            addPostParam("__buildName", Build.DISPLAY);
        } catch (Exception e) {

        }

    }

    public WebUtil addPostParam(String name, long value) {
        postParams.put(name, value);
        return this;
    }

    public WebUtil addPostParam(String name, String value) {
        postParams.put(name, value);
        return this;
    }

    public WebUtil addPostParam(String name, int value) {
        postParams.put(name, value);
        return this;
    }

    public WebUtil addPostParam(String name, Bitmap image) {
        String img = getBitmapBase64(image);
        postParams.put(name, img);
        return this;
    }

    /**
     * Compresses to JPEG at quality 100, so any alpha channel is lost; Base64.DEFAULT also wraps
     * the output with line breaks.
     */
    private String getBitmapBase64(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
    }

    public WebUtil setUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;

    }

    /**
     * Blocks the calling thread until the response arrives, so it cannot run on the main thread.
     * SyncHttpClient runs the handler before client.post returns, which is why the anonymous
     * handler can fill webResponse and the method can return it right after.
     */
    public WebResponse post() {
        SyncHttpClient client = new SyncHttpClient();
        addDeviceInfo(client);
        addPersonInfo();
        final WebResponse webResponse = new WebResponse();
        // With no active or connecting network nothing is sent and the response carries errorCode
        // -3.
        if (WebUtil.isConnected(context)) {
            client.setTimeout(timeOut);
            if (myCookieStore != null) {
                client.setCookieStore(myCookieStore);
            }
            client.post(serverUrl(URL), postParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    // The bytes are stored raw; encoding only records which charset the caller
                    // should use to decode them.
                    webResponse.responseCode = statusCode;
                    webResponse.bytes = responseBody;
                    webResponse.encoding = encoding;
                    webResponse.errorCode = 0;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    webResponse.responseCode = statusCode;
                    webResponse.bytes = responseBody;
                    webResponse.encoding = encoding;
                    webResponse.exception = error;

                }
            });

            return webResponse;

        } else {
            webResponse.errorCode = -3;
            return webResponse;
        }

    }

    /**
     * Sends the request on loopj's background pool and returns its RequestHandle, which can cancel
     * it. It returns null when there is no network, so callers must check the handle before using
     * it. Results reach callback through onSuccess or onFail; a null callback makes the call fire
     * and forget.
     */
    public RequestHandle postAsync(final int requestCode, final Callback callback) {
        client = new AsyncHttpClient();
        addDeviceInfo(client);
        addPersonInfo();

        if (myCookieStore != null) {
            client.setCookieStore(myCookieStore);
        }
        if (WebUtil.isConnected(context)) {
            client.setTimeout(timeOut);
            return client.post(serverUrl(URL), postParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    MLog.d(" >>> Url: " + getUrl());
                    if (callback != null) {
                        WebResponse webResponse = new WebResponse();
                        webResponse.encoding = encoding;
                        webResponse.responseCode = statusCode;
                        webResponse.bytes = responseBody;
                        webResponse.errorCode = 0;
                        callback.onSuccess(requestCode, webResponse);

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      byte[] responseBody, Throwable error) {
                    if (callback != null) {
                        WebResponse response = new WebResponse();
                        response.responseCode = statusCode;
                        response.bytes = responseBody;
                        response.encoding = encoding;
                        response.exception = error;
                        callback.onFail(requestCode, response);
                    }

                    // After the callback runs, a network-level failure (socket error or no reply)
                    // also shows a long toast; HTTP error statuses do not.
                    if (error instanceof SocketException
                            || error instanceof NoHttpResponseException) {
                        MToast.show(context, "خطا در بارگذاری اطلاعات! \nلطفا از اتصال به اینترنت مطمئن شوید", Toast.LENGTH_LONG);

                    }
                }
            });

        } else {
            // The offline toast and the onFail call with errorCode -3 happen only when a callback
            // is given.
            if (callback != null) {
                WebResponse response = new WebResponse();
                response.responseCode = 0;
                response.errorCode = -3;
                showNotConnectMessage();
                callback.onFail(requestCode, response);
            }
            return null;
        }

    }

    private void showNotConnectMessage() {
        if (context != null) {
            MToast.show(context, "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG);
        }
    }

    /**
     * A network that is still connecting counts as connected, so a request may start before the
     * link is usable.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            return true;
        return false;
    }
}
