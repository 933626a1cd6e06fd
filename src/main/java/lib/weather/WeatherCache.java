package lib.weather;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import mp.core.model.weather.data.WeatherTask;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * The last weather record of each request. loadRecord() answers from here while the record is
 * updated, else downloads it first.
 */
public final class WeatherCache {
    /**
     * The program's cache (WeatherManager's); onChange tells when a record was put into it.
     */
    public static final WeatherCache store = new WeatherCache();
    public static final Signal<Event> onChange = new Signal<>();
    /**
     * One record per request key. writeJson follows HashMap order, which isn't fixed.
     */
    private final HashMap<String, WeatherRecord> records = new HashMap<>();

    public WeatherRecord findRecord(WeatherRequest request) {
        return records.get(request.getKey());
    }

    public void put(WeatherRecord record) {
        // A record for the same key replaces the old one.
        records.put(record.getRequest().getKey(), record);
        // onChange is static and fires only for the shared store.
        if (this == store) {
            onChange.dispatch(Event.create());
        }
    }

    /**
     * Drops the records too old to be shown.
     */
    public void purgeExpired() {
        // Removing from values() removes the entries from the map.
        records.values().removeIf(WeatherRecord::isExpired);
    }

    /**
     * Reads the records that writeJson saved: {"record": [{"location", "request", "provider",
     * "time", "weather"}]}.
     */
    public void readJson(JsonObject json) {
        JsonArray list = JsonHelper.getJsonArray(json, "record");
        // No "record" list leaves the cache as it is.
        if (list == null) {
            return;
        }
        for (JsonElement item : list) {
            WeatherRequest request = new WeatherRequest(JsonHelper.getString(item, "location"),
                    JsonHelper.getString(item, "request"), JsonHelper.getString(item, "provider"));
            JsonObject weather = JsonHelper.getObjectAtPath(item, "weather");
            // Merged into what is there; a key read again overwrites. A missing time reads as 0.
            records.put(request.getKey(), new WeatherRecord(request, weather, JsonHelper.getLongOr(item, "time", 0L)));
        }
    }

    public void writeJson(Map<String, JsonElement> map) {
        List<JsonElement> list = new ArrayList<>();
        for (WeatherRecord record : records.values()) {
            LinkedHashMap<String, JsonElement> item = new LinkedHashMap<>();
            WeatherRequest request = record.getRequest();
            JsonHelper.putString(item, "location", request.getLocationId());
            JsonHelper.putString(item, "request", request.getRequestId());
            JsonHelper.putString(item, "provider", request.getProviderId());
            Long time = record.getDownloadTime();
            // A null download time is written as 0, the value readJson also uses for a missing
            // one.
            JsonHelper.putLong(item, "time", time == null ? 0L : time);
            item.put("weather", record.getJson());
            list.add(new JsonObject(item));
        }
        map.put("record", new JsonArray(list));
    }

    /**
     * The callback gets the updated record, or after a failed download the old one (maybe null).
     */
    public void loadRecord(WeatherRequest request, WeatherRecord.Callback callback) {
        WeatherRecord record = findRecord(request);
        // A record that isn't updated is downloaded again.
        if (record != null && record.isUpdated()) {
            if (callback != null) {
                // Answered before returning, without a download.
                callback.onResult(record);
            }
            return;
        }
        downloadRecord(request, callback);
    }

    /**
     * Downloads the record, fresh or not; the callback as for loadRecord().
     */
    public void downloadRecord(WeatherRequest request, WeatherRecord.Callback callback) {
        WeatherTask task = new WeatherTask(request);
        task.onFinishCallback = e -> {
            if (callback != null) {
                // Read back from the cache, whether the task succeeded or not, so a failure gives
                // the old record.
                callback.onResult(findRecord(request));
            }
        };
        task.start();
    }
}
