/*
 * Result container for a web request, whose public fields a caller fills with the status, one of
 * the negative Error_ codes, the raw body bytes, any exception and the charset name. The body is
 * decoded to text once and cached. The getResult accessors parse that text as a JSON object and
 * read its "Result" key, so they all depend on getResponseText.
 */
package ir.misalia.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONException;
import ir.misalia.tools.json.JSONObject;

public class WebResponse {

    public static final int Error_InvalidURL = -1;
    public static final int Error_IOException = -2;
    public static final int Error_NotConnected = -3;
    public static final int Error_NullConnection = -4;
    public static final int Error_AccessDenied = -5;
    public static final int Error_ServerError = -6;
    public static final int Error_ConnectionRefused = -7;

    public int responseCode;
    public int errorCode;
    public byte[] bytes;
    public Throwable exception;
    public String encoding;

    private String respText = null;

    public String getResponseText() {
        return getResponseText(encoding);
    }

    public String getResponseText(String encoding) {
        // The first decoded text is cached and later calls return it whatever encoding they pass;
        // null bytes return null without caching, so decoding waits until bytes exist.
        if (respText == null) {
            if (bytes == null)
                return null;
            try {
                respText = new String(bytes, encoding);
            } catch (Exception ex) {
                MLog.e("gettext error", ex);
                respText = "";
            }
        }
        return respText;
    }

    /**
     * Replaces the cache, so later text and Result reads use this string instead of the bytes.
     */
    public void setResponseText(String responseText) {
        this.respText = responseText;
    }

    public Bitmap getResponseBitmap() {
        if (bytes == null)
            return null;
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public boolean getResultBoolean(boolean defValue) {
        try {
            // The whole body is parsed again on every call; defValue goes to the opt lookup and is
            // also returned when a JSONException is thrown.
            return new JSONObject(getResponseText()).optBoolean("Result", defValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public long getResultLong(long defValue) {
        try {
            return new JSONObject(getResponseText()).optLong("Result", defValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public int getResultInt(int defValue) {
        try {
            return new JSONObject(getResponseText()).optInt("Result", defValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public String getResultString(String defValue) {
        try {
            return new JSONObject(getResponseText()).optString("Result", defValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public double getResultDouble(double defValue) {
        try {
            return new JSONObject(getResponseText()).optDouble("Result", defValue);
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }
    }

    public JSONArray getResultJSONArray() {
        try {
            return new JSONObject(getResponseText()).optJSONArray("Result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public JSONObject getResultJSONObject() {
        try {
            return new JSONObject(getResponseText()).optJSONObject("Result");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
