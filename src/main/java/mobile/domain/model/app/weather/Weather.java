package mobile.domain.model.app.weather;

import app.engine.weather.model.state.wind.WindState;
import app.res.weather.measure.Measurement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.time.TimeUtil;

/**
 * The weather at a time: temperature, what falls from the sky, the snow on the ground, the wind and
 * the clouds.
 */
public final class Weather {
    public final Timestamp timestamp = new Timestamp();
    public final Measurement temperature = new Measurement();
    public final Conditions conditions = new Conditions();
    public final WindState wind = new WindState();
    public final CloudCover cloudCover = new CloudCover();

    /**
     * Reads {"time": "2024-01-01T12:00:00Z", "temperature": 3.5, "precipitation": "snow",
     * "snow_level": 12}; missing values stay unknown.
     */
    public void readJson(JsonObject json) {
        timestamp.gmt = TimeUtil.parseTimestamp(JsonHelper.getString(json, "time"));
        temperature.setValue(JsonHelper.getFloat(json, "temperature"));
        conditions.condition.precipitation = JsonHelper.getString(json, "precipitation");
        conditions.condition.snow.level = JsonHelper.getFloat(json, "snow_level");
    }

    public static final class Timestamp {
        public long gmt;
    }

    public static final class Conditions {
        public final Condition condition = new Condition();
    }

    public static final class Condition {
        public final Snow snow = new Snow();
        /**
         * "rain", "snow" or null for none.
         */
        public String precipitation;

        public boolean isSnow() {
            return "snow".equals(precipitation);
        }
    }

    /**
     * The part of the sky the clouds cover, from 0 (clear, also when unknown) to 1.
     */
    public static final class CloudCover {
        public double amount;

        public double getAmount() {
            return amount;
        }
    }

    /**
     * Snow on the ground in centimeters.
     */
    public static final class Snow {
        public float level = Float.NaN;
    }
}
