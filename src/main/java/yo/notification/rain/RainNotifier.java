package yo.notification.rain;

import android.content.Context;

import java.util.List;

import mobile.domain.model.app.weather.ForecastInterval;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.location.Location;
import yo.notification.HomeWeatherNotifier;

/**
 * Tells the user when the home forecast has rain within the next two hours. Once started it
 * checks every hour; the weather-update worker calls check after each refresh.
 */
public final class RainNotifier extends HomeWeatherNotifier {
    public static final int NOTIFICATION_ID = 32;
    private long notifiedIntervalTime;

    public RainNotifier(Context context) {
        // Checks hourly.
        super(context, TimeUtil.HOUR_MS);
    }

    /**
     * Notifies once per rainy forecast interval.
     */
    @Override
    public void check(Location location) {
        // Read once, so every interval is measured against the same instant.
        long now = TimeUtil.now();
        List<ForecastInterval> intervals = location.data.forecast.getIntervals();
        for (ForecastInterval interval : intervals) {
            // Example: at 14:30, intervals starting from 13:30 through 16:30 count.
            if (interval.getTime() < now - TimeUtil.HOUR_MS || interval.getTime() > now + 2 * TimeUtil.HOUR_MS) {
                continue;
            }
            // Only the first rainy interval differing from the last one notified is told; then the
            // loop ends.
            if (interval.getWeather().sky.hasPrecipitation() && interval.getTime() != notifiedIntervalTime) {
                notifiedIntervalTime = interval.getTime();
                showNotification(NOTIFICATION_ID, Localization.get("Rain soon"));
                return;
            }
        }
    }
}
