/*
 * Holds widget items in memory: readJson fills them from the "widget" array, writeJson puts them
 * back with each name under "locationId", and refresh broadcasts an update limited to this app's
 * package.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home-screen widgets and the locations they show, saved as {"widget": [{"id", "locationId"}]}.
 */
public final class WidgetManager {
    private final Context context;
    private final List<WidgetItem> items = new ArrayList<>();

    public WidgetManager() {
        this(null);
    }

    public WidgetManager(Context context) {
        this.context = context;
    }

    public Iterable<WidgetItem> getItems() {
        return items;
    }

    public void readJson(JSONObject json) throws JSONException {
        // Reading replaces the list; a null object or a missing array leaves it empty.
        items.clear();
        JSONArray list = json == null ? null : json.optJSONArray("widget");
        for (int i = 0; list != null && i < list.length(); i++) {
            // A malformed entry throws, leaving the items read before it in the list.
            JSONObject item = list.getJSONObject(i);
            items.add(new WidgetItem(item.getInt("id"), item.getString("locationId")));
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        JSONArray list = new JSONArray();
        for (WidgetItem item : items) {
            list.put(new JSONObject().put("id", item.id).put("locationId", item.name));
        }
        // Overwrites any "widget" value already in the object.
        json.put("widget", list);
    }

    /**
     * Asks the app's widgets to redraw.
     */
    public void refresh() {
        // The no-argument constructor leaves context null, so refresh then does nothing.
        if (context != null) {
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()));
        }
    }
}
