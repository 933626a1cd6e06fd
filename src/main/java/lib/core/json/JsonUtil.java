package lib.core.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for the org.json trees the options are kept in. A path is names joined by '/'.
 */
public final class JsonUtil {
    private JsonUtil() {
    }

    public static Object get(JSONObject json, String key) {
        // A null tree reads as null instead of throwing.
        return json == null ? null : json.opt(key);
    }

    public static JSONObject getJsonObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static String getString(JSONObject json, String key) {
        // JSON null gives null, not the text "null"; a number comes back as its text.
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }

    public static void remove(JSONObject json, String key) {
        if (json != null) {
            json.remove(key);
        }
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            // JSONException is checked; wrapped so callers needn't catch it.
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void set(JSONObject json, String key, Object value) {
        put(json, key, value);
    }

    /**
     * The text of a tree, null for null.
     */
    public static String stringify(Object json) {
        return json == null ? null : json.toString();
    }

    public static String serialize(JSONObject json) {
        return stringify(json);
    }

    /**
     * The tree of a text, null for null.
     */
    public static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Bad text throws rather than giving null.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The object at a path; missing parts are created when create is set, else null.
     */
    public static JSONObject findObject(JSONObject json, String path, boolean create) {
        JSONObject current = json;
        for (String name : path.split("/")) {
            // Without create, a missing part ends the walk with null.
            if (current == null) {
                return null;
            }
            JSONObject next = current.optJSONObject(name);
            // With create, a part holding a non-object value is replaced by an empty object.
            if (next == null && create) {
                next = new JSONObject();
                put(current, name, next);
            }
            current = next;
        }
        return current;
    }

    /**
     * The array at a path, null when any part is missing.
     */
    public static JSONArray findArray(JSONObject json, String path) {
        int slash = path.lastIndexOf('/');
        // Never creates. "a/b/list" looks up "list" in "a/b"; with no slash, in json itself.
        JSONObject parent = slash < 0 ? json : findObject(json, path.substring(0, slash), false);
        // A value that isn't an array also gives null.
        return parent == null ? null : parent.optJSONArray(path.substring(slash + 1));
    }
}
