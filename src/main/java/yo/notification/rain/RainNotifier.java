package yo.notification.rain;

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
 * Tells the user when the home forecast has rain within the next two hours. Once started it
 * checks every hour; the weather-update worker calls check after each refresh.
 */
public final class RainNotifier {
    public static final int NOTIFICATION_ID = 32;
    private final Context context;
    private Timer timer;
    private long notifiedIntervalTime;

    public RainNotifier(Context context) {
        this.context = context;
    }

    public void start() {
        timer = new Timer(TimeUtil.HOUR_MS);
        timer.onTick.add(e -> {
            Location location = new Location(AppHost.getInstance().getModel().getLocationModel());
            location.onChange.add(c -> check(location));
            location.select("#home");
        });
        timer.start();
    }

    /**
     * Notifies once per rainy forecast interval.
     */
    public void check(Location location) {
        long now = TimeUtil.now();
        List<ForecastInterval> intervals = location.data.forecast.getIntervals();
        for (ForecastInterval interval : intervals) {
            if (interval.getTime() < now - TimeUtil.HOUR_MS || interval.getTime() > now + 2 * TimeUtil.HOUR_MS) {
                continue;
            }
            if (interval.getWeather().sky.hasPrecipitation() && interval.getTime() != notifiedIntervalTime) {
                notifiedIntervalTime = interval.getTime();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, NotificationChannels.WEATHER)
                        .setSmallIcon(R.drawable.ic_yowindow_transparent)
                        .setContentTitle(Localization.get("Rain soon"))
                        .setAutoCancel(true)
                        .build());
                return;
            }
        }
    }
}
