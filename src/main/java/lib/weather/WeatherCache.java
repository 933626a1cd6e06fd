package lib.weather;

import java.util.HashMap;

import mp.core.model.weather.data.WeatherTask;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * The last weather record of each request. loadRecord() answers from here while the record is
 * updated, else downloads it first.
 */
public final class WeatherCache {
    private final HashMap<String, WeatherRecord> records = new HashMap<>();

    public WeatherRecord findRecord(WeatherRequest request) {
        return records.get(request.getKey());
    }

    public void put(WeatherRecord record) {
        records.put(record.getRequest().getKey(), record);
    }

    /**
     * The callback gets the updated record, or after a failed download the old one (maybe null).
     */
    public void loadRecord(WeatherRequest request, WeatherRecord.Callback callback) {
        WeatherRecord record = findRecord(request);
        if (record != null && record.isUpdated()) {
            if (callback != null) {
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
                callback.onResult(findRecord(request));
            }
        };
        task.start();
    }
}
