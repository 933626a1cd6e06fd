package yo.notification;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import rs.lib.mp.time.Timer;
import yo.app.R;
import yo.host.AppHost;
import yo.lib.mp.model.location.Location;
import yo.notification.channel.NotificationChannels;

/**
 * A notifier that looks at the home location's weather: once started, every interval it loads it
 * and checks it as each answer comes; a finding is told on the weather channel.
 */
public abstract class HomeWeatherNotifier {
    private final Context context;
    private final long intervalMs;
    private Timer timer;

    protected HomeWeatherNotifier(Context context, long intervalMs) {
        this.context = context;
        this.intervalMs = intervalMs;
    }

    public void start() {
        timer = new Timer(intervalMs);
        timer.onTick.add(e -> {
            // Each tick makes a fresh Location, so every check sees a newly loaded home.
            Location location = new Location(AppHost.getInstance().getModel().getLocationModel());
            // The listener goes on before select(), so a change dispatched while selecting still
            // reaches check.
            location.onChange.add(c -> check(location));
            location.select("#home");
        });
        timer.start();
    }

    /**
     * Gets the home location once its change has come; subclasses decide whether to call
     * showNotification.
     */
    public abstract void check(Location location);

    protected void showNotification(int id, String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again with the same id replaces the earlier notification; on API 26 and up the
        // WEATHER channel must already exist.
        manager.notify(id, new NotificationCompat.Builder(context, NotificationChannels.WEATHER)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setContentTitle(title)
                .setAutoCancel(true)
                .build());
    }
}
