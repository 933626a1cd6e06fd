/*
 * Compares the forecast interval covering now with the one covering the same moment a day later,
 * and when their temperatures differ by more than LEAP posts one notification under
 * NOTIFICATION_ID.
 */
package yo.notification.temperatureleap;

import android.content.Context;

import java.util.List;

import mobile.domain.model.app.weather.ForecastInterval;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.location.Location;
import yo.notification.HomeWeatherNotifier;

/**
 * Tells the user when the home forecast's temperature a day ahead differs from now by more than
 * LEAP degrees; checks every few hours once started.
 */
public final class TemperatureLeapNotifier extends HomeWeatherNotifier {
    public static final int NOTIFICATION_ID = 33;
    public static final float LEAP = 10f;

    public TemperatureLeapNotifier(Context context) {
        super(context, 6 * TimeUtil.HOUR_MS);
    }

    @Override
    public void check(Location location) {
        List<ForecastInterval> intervals = location.data.forecast.getIntervals();
        int now = location.data.forecast.findIndex(TimeUtil.now());
        int later = location.data.forecast.findIndex(TimeUtil.now() + TimeUtil.DAY_MS);
        // A negative index means the forecast has no interval for that time, so there is nothing
        // to compare.
        if (now < 0 || later < 0) {
            return;
        }
        float leap = intervals.get(later).getWeather().temperature.getValue() - intervals.get(now).getWeather().temperature.getValue();
        // Example: 5 now and 17 later give a leap of 12, so "Getting warmer"; a gap of exactly 10
        // stays silent.
        if (Math.abs(leap) > LEAP) {
            showNotification(NOTIFICATION_ID, Localization.get(leap > 0 ? "Getting warmer" : "Getting colder"));
        }
    }
}
