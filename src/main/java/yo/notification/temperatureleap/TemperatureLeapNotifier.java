package yo.notification.temperatureleap;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.List;

import mobile.domain.model.app.weather.ForecastInterval;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.Timer;
import yo.app.R;
import yo.host.AppHost;
import yo.lib.mp.model.location.Location;
import yo.notification.channel.NotificationChannels;

/**
 * Tells the user when the home forecast's temperature a day ahead differs from now by more than
 * LEAP degrees; checks every few hours once started.
 */
public final class TemperatureLeapNotifier {
    public static final int NOTIFICATION_ID = 33;
    public static final float LEAP = 10f;
    private final Context context;
    private Timer timer;

    public TemperatureLeapNotifier(Context context) {
        this.context = context;
    }

    public void start() {
        timer = new Timer(6 * TimeUtil.HOUR_MS);
        timer.onTick.add(e -> {
            Location location = new Location(AppHost.getInstance().getModel().getLocationModel());
            location.onChange.add(c -> check(location));
            location.select("#home");
        });
        timer.start();
    }

    public void check(Location location) {
        List<ForecastInterval> intervals = location.data.forecast.getIntervals();
        int now = location.data.forecast.findIndex(TimeUtil.now());
        int later = location.data.forecast.findIndex(TimeUtil.now() + TimeUtil.DAY_MS);
        if (now < 0 || later < 0) {
            return;
        }
        float leap = intervals.get(later).getWeather().temperature.getValue() - intervals.get(now).getWeather().temperature.getValue();
        if (Math.abs(leap) > LEAP) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, NotificationChannels.WEATHER)
                    .setSmallIcon(R.drawable.ic_yowindow_transparent)
                    .setContentTitle(Localization.get(leap > 0 ? "Getting warmer" : "Getting colder"))
                    .setAutoCancel(true)
                    .build());
        }
    }
}
