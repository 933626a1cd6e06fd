package mobile.data.weather.api.current;

import mobile.domain.model.app.weather.Weather;
import rs.lib.mp.locale.Localization;

/**
 * The conditions the user can report: clear, cloudy, rain, snow.
 */
public final class WeatherConditions {
    public static final String CLEAR = "clear";
    public static final String CLOUDY = "cloudy";
    public static final String RAIN = "rain";
    public static final String SNOW = "snow";
    public static final String[] VALUES = {CLEAR, CLOUDY, RAIN, SNOW};
    public static final Companion Companion = new Companion();

    private WeatherConditions() {
    }

    public static final class Companion {
        private Companion() {
        }

        public String getTitle(String value) {
            // The key is the value with its first letter capitalised: "rain" is looked up as
            // "Rain". Null is passed as an empty key.
            return Localization.get(value == null ? "" : Character.toUpperCase(value.charAt(0)) + value.substring(1));
        }

        /**
         * Whether the provider's weather shows the reported condition: what falls, and else a
         * sky more than half (cloudy) or at most half (clear) covered.
         */
        public boolean matches(String value, Weather weather) {
            String falling = weather.conditions.condition.precipitation;
            boolean dry = falling == null || "none".equals(falling);
            // Rain and snow are checked before the dry test, so clouds never decide them.
            if (RAIN.equals(value)) return "rain".equals(falling);
            if (SNOW.equals(value)) return weather.conditions.condition.isSnow();
            // Clear and cloudy match only when nothing falls; "none" counts as dry.
            if (!dry) return false;
            // Exactly half counts as clear, since 0.5 is not above 0.5.
            boolean cloudy = weather.cloudCover.getAmount() > 0.5;
            // A value that is none of the four ends here and is compared as if it were clear.
            return CLOUDY.equals(value) == cloudy;
        }
    }
}
