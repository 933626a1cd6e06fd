package yo.lib.mp.model.location.refresh;

import app.res.weather.model.data.precipitation.PrecipitationValue;
import kotlinx.serialization.json.JsonObject;
import mobile.domain.model.app.weather.Weather;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * A location's current weather, from its last weather record.
 */
public final class WeatherRefresh {
    public final Weather snapshot = new Weather();
    /**
     * What falls now, with the chance the forecast gives for now.
     */
    public final PrecipitationValue precipitation = new PrecipitationValue();
    private WeatherRecord record;

    /**
     * Known and not expired.
     */
    public boolean isAvailable() {
        // An expired record is not available, though snapshot still holds its values.
        return record != null && !record.isExpired();
    }

    public void setRecord(WeatherRecord record) {
        // A record without a "weather" object is ignored: the old record and snapshot stay.
        JsonObject json = record == null ? null : JsonHelper.getObjectAtPath(record.getJson(), "weather");
        if (json == null) {
            return;
        }
        this.record = record;
        snapshot.readJson(json);
    }
}
