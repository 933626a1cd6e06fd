package yo.lib.mp.model.weather.cache;

import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.weather.WeatherRequest;

/**
 * The server's answer to a weather request, with the time it came. It is updated for an hour
 * (current weather) or three (forecast) and expires after three hours or a day.
 */
public final class WeatherRecord {
    public interface Callback {
        void onResult(WeatherRecord record);
    }

    private final WeatherRequest request;
    private final JsonObject json;
    private final long downloadTime;

    public WeatherRecord(WeatherRequest request, JsonObject json, long downloadTime) {
        this.request = request;
        this.json = json;
        this.downloadTime = downloadTime;
    }

    public WeatherRequest getRequest() {
        return request;
    }

    public JsonObject getJson() {
        return json;
    }

    public Long getDownloadTime() {
        // A download time of zero is answered as null, not as 0.
        return downloadTime == 0 ? null : downloadTime;
    }

    private boolean isCurrent() {
        // Only the request id "current" counts as current weather; every other id gets the
        // forecast spans.
        return "current".equals(request.getRequestId());
    }

    /**
     * Recent enough that no new download is needed.
     */
    public boolean isUpdated() {
        // Example: downloaded at 10:00, a current record is updated until 11:00 and a forecast
        // until 13:00, both bounds excluded.
        return TimeUtil.now() < downloadTime + (isCurrent() ? 1 : 3) * TimeUtil.HOUR_MS;
    }

    /**
     * Too old to be shown.
     */
    public boolean isExpired() {
        // Example: downloaded at 10:00, a current record expires at 13:00 and a forecast at 10:00
        // next day, both bounds included.
        return TimeUtil.now() >= downloadTime + (isCurrent() ? 3 : 24) * TimeUtil.HOUR_MS;
    }

    @Override
    public String toString() {
        return request + ", downloaded " + TimeUtil.formatTime(downloadTime) + ", updated=" + isUpdated()
                + ", expired=" + isExpired();
    }
}
