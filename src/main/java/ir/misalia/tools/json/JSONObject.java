package ir.misalia.tools.json;

import java.lang.reflect.Field;

/**
 * An org.json object whose failing calls throw this package's checked JSONException; it hands
 * the work on to Android's org.json.JSONObject and wraps nested objects and arrays in this
 * package's types.
 */
public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException | NullPointerException e) {
            throw new JSONException(String.valueOf(e.getMessage()));
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    /** Wraps org.json values read from the inner object in this package's types. */
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject)
            return new JSONObject((org.json.JSONObject) value);
        if (value instanceof org.json.JSONArray)
            return new JSONArray((org.json.JSONArray) value);
        return value;
    }

    /** Unwraps this package's types before they are put in the inner object. */
    static Object unwrap(Object value) {
        if (value instanceof JSONObject)
            return ((JSONObject) value).json;
        if (value instanceof JSONArray)
            return ((JSONArray) value).json;
        return value;
    }

    public Object get(String name) throws JSONException {
        try {
            return wrap(json.get(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(String name) throws JSONException {
        try {
            return json.getString(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int getInt(String name) throws JSONException {
        try {
            return json.getInt(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public long getLong(String name) throws JSONException {
        try {
            return json.getLong(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public double getDouble(String name) throws JSONException {
        try {
            return json.getDouble(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public boolean getBoolean(String name) throws JSONException {
        try {
            return json.getBoolean(name);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONObject getJSONObject(String name) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray getJSONArray(String name) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(name));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public Object opt(String name) {
        return wrap(json.opt(name));
    }

    public String optString(String name) {
        return json.optString(name);
    }

    public String optString(String name, String fallback) {
        return json.optString(name, fallback);
    }

    public int optInt(String name) {
        return json.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return json.optInt(name, fallback);
    }

    public long optLong(String name) {
        return json.optLong(name);
    }

    public long optLong(String name, long fallback) {
        return json.optLong(name, fallback);
    }

    public double optDouble(String name) {
        return json.optDouble(name);
    }

    public double optDouble(String name, double fallback) {
        return json.optDouble(name, fallback);
    }

    public boolean optBoolean(String name) {
        return json.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return json.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        org.json.JSONObject value = json.optJSONObject(name);
        return value == null ? null : new JSONObject(value);
    }

    public JSONArray optJSONArray(String name) {
        org.json.JSONArray value = json.optJSONArray(name);
        return value == null ? null : new JSONArray(value);
    }

    public boolean has(String name) {
        return json.has(name);
    }

    public boolean isNull(String name) {
        return json.isNull(name);
    }

    public int length() {
        return json.length();
    }

    public JSONObject put(String name, Object value) throws JSONException {
        try {
            json.put(name, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
        return this;
    }

    /** Puts the value when name and value are both non-null; a value JSON cannot hold is left out. */
    public JSONObject putOpt(String name, Object value) {
        try {
            json.putOpt(name, unwrap(value));
        } catch (org.json.JSONException e) {
            // a non-finite number is not put
        }
        return this;
    }

    public Object remove(String name) {
        return wrap(json.remove(name));
    }

    /**
     * Makes a T by its no-argument constructor and fills each field marked @JsonField from the key
     * of the same name (or the annotation's Name), when that key is present and not null.
     */
    public <T> T deserialize(Class<T> clazz) throws JSONException {
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    JsonField annotation = field.getAnnotation(JsonField.class);
                    if (annotation == null)
                        continue;
                    String key = annotation.Name().isEmpty() ? field.getName() : annotation.Name();
                    if (!has(key) || isNull(key))
                        continue;
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    if (type == long.class || type == Long.class)
                        field.set(object, getLong(key));
                    else if (type == int.class || type == Integer.class)
                        field.set(object, getInt(key));
                    else if (type == double.class || type == Double.class)
                        field.set(object, getDouble(key));
                    else if (type == float.class || type == Float.class)
                        field.set(object, (float) getDouble(key));
                    else if (type == boolean.class || type == Boolean.class)
                        field.set(object, getBoolean(key));
                    else if (type == String.class)
                        field.set(object, getString(key));
                    else
                        field.set(object, get(key));
                }
            }
            return object;
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new JSONException("Cannot deserialize " + clazz.getName() + ": " + e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
