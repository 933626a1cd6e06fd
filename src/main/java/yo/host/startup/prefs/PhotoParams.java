/*
 * Copies a Bundle into the private "photo_params" preferences file and rebuilds a Bundle from it.
 * save empties the file first, so keys missing from the new bundle don't survive. Only String,
 * Boolean, Integer, Long and Float values are written; other values are dropped without notice,
 * and load maps the same five types back.
 */
package yo.host.startup.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import kit.android.AppContext;

/**
 * The photo editor's last parameters (its "extra_params" bundle), kept for its next start: the
 * bundle's text, flag and number values in their own preferences file.
 */
public class PhotoParams {
    /**
     * The file is opened when the object is constructed, so AppContext must already hold a context
     * by then.
     */
    private final SharedPreferences prefs = AppContext.getInstance().getContext().getSharedPreferences("photo_params", Context.MODE_PRIVATE);

    public void save(Bundle params) {
        // Clearing and the new values go in one editor, so they are applied together.
        SharedPreferences.Editor editor = prefs.edit().clear();
        // A key with a null value, or a value of any other type such as a Double or an array,
        // fails every check and is not stored.
        for (String key : params.keySet()) {
            Object value = params.get(key);
            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            }
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a load
        // right after sees the new values.
        editor.apply();
    }

    /**
     * Null before the editor gave any.
     */
    public Bundle load() {
        Map<String, ?> values = prefs.getAll();
        // An empty file gives null whether nothing was ever saved or the last bundle held no value
        // of a kept type.
        if (values.isEmpty()) {
            return null;
        }
        Bundle bundle = new Bundle();
        // Each value comes back with the type it was stored as, so a Long stays a long and an
        // Integer an int.
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(entry.getKey(), (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Float) {
                bundle.putFloat(entry.getKey(), (Float) value);
            }
        }
        return bundle;
    }
}
