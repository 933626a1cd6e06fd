/*
 * Reads the whole stream as text, parses it as one JSON object, and copies each top-level key's
 * string into a new map, stored in Localization's translations under localeId.
 */
package yo.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.locale.Localization;
import rs.lib.util.MiscUtils;

/**
 * Loads a string table, a JSON object {"key": "text"}, into Localization under a locale id.
 */
public class LocaleStore {
    public void load(InputStream input, String localeId) {
        try {
            JSONObject json = new JSONObject(MiscUtils.readStreamToString(input));
            // The table is complete before the put, so a bad entry leaves Localization untouched.
            Map<String, String> table = new HashMap<>();
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                table.put(key, json.getString(key));
            }
            // Localization.instance is the lock, so the put is serialized with other code that
            // locks on it.
            synchronized (Localization.instance) {
                Localization.instance.getTranslations().put(localeId, table);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("locale " + localeId + " unreadable", e);
        } finally {
            // The stream is closed on success and on failure; a failing close is ignored.
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
