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
    public final Sky sky = new Sky();
    /**
     * The same sky, under the name the overflow menu reads.
     */
    public final Sky current = sky;

    /**
     * Reads {"time": "2024-01-01T12:00:00Z", "temperature": 3.5, "precipitation": "snow",
     * "snow_level": 12, "wind_speed": 6.5, "wind_direction": 240, "cloud_cover": 0.5}; missing
     * values stay unknown, the cloud cover 0.
     */
    public void readJson(JsonObject json) {
        // Every field is overwritten on each read, so nothing from an earlier read carries over.
        timestamp.gmt = TimeUtil.parseTimestamp(JsonHelper.getString(json, "time"));
        temperature.setValue(JsonHelper.getFloat(json, "temperature"));
        conditions.condition.precipitation = JsonHelper.getString(json, "precipitation");
        conditions.condition.snow.level = JsonHelper.getFloat(json, "snow_level");
        wind.speed.setValue(JsonHelper.getFloat(json, "wind_speed"));
        wind.direction.setValue(JsonHelper.getFloat(json, "wind_direction"));
        // Only the cloud cover has a default, so a missing cover reads as a clear sky in Clouds
        // and in matches().
        cloudCover.amount = JsonHelper.getFloatOr(json, "cloud_cover", 0);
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
            // Only the precipitation string decides this; the snow level on the ground plays no
            // part.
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
     * The sky: its clouds, and whether something falls from it.
     */
    public final class Sky {
        public final Clouds clouds = new Clouds();

        public boolean hasPrecipitation() {
            String p = conditions.condition.precipitation;
            // Both null and "none" count as nothing falling.
            return p != null && !"none".equals(p);
        }
    }

    /**
     * The cloud cover by name, in eighths of the sky: "clear" (none), "fair" (up to 2),
     * "partlyCloudy" (up to 4), "mostlyCloudy" (up to 7) or "overcast".
     */
    public final class Clouds {
        public String getValue() {
            // Rounds to the nearest eighth: 0.3 gives 2.4 eighths, "fair", and 0.55 gives 4.4,
            // "partlyCloudy".
            double eighths = cloudCover.amount * 8;
            // Amounts above 1 still give "overcast", and amounts below 0 give "clear".
            return eighths < 0.5 ? "clear" : eighths < 2.5 ? "fair" : eighths < 4.5 ? "partlyCloudy"
                    : eighths < 7.5 ? "mostlyCloudy" : "overcast";
        }
    }

    /**
     * Snow on the ground in centimeters.
     */
    public static final class Snow {
        /**
         * NaN until read, so an unknown level is not mistaken for no snow.
         */
        public float level = Float.NaN;
    }
}
