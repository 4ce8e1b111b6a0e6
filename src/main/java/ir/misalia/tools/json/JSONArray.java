/*
 * Every call goes to the single org.json.JSONArray held in json; org.json's errors come back as
 * the checked JSONException.
 */
package ir.misalia.tools.json;

/**
 * An org.json array whose failing calls throw this package's checked JSONException; it hands the
 * work on to Android's org.json.JSONArray and wraps nested objects and arrays in this package's
 * types.
 */
public class JSONArray {

    final org.json.JSONArray json;

    public JSONArray() {
        json = new org.json.JSONArray();
    }

    public JSONArray(String source) throws JSONException {
        try {
            json = new org.json.JSONArray(source);
        } catch (org.json.JSONException | NullPointerException e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Keeps the given array itself, not a copy, so changes made through this object or through the
     * other holder show in both.
     */
    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public Object opt(int index) {
        return JSONObject.wrap(json.opt(index));
    }

    public JSONObject optJSONObject(int index) {
        org.json.JSONObject value = json.optJSONObject(index);
        // org.json gives null when the index is out of range or holds no object, and that null is
        // passed on.
        return value == null ? null : new JSONObject(value);
    }

    public String optString(int index) {
        return json.optString(index);
    }

    public String optString(int index, String fallback) {
        return json.optString(index, fallback);
    }

    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
