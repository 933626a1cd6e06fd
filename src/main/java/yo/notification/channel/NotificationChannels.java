/*
 * Registers the three channels the app posts on; their id constants are what posts name, as
 * HomeWeatherNotifier names WEATHER.
 */
package yo.notification.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * The notification channels the app posts on.
 */
public final class NotificationChannels {
    public static final String ONGOING = "ongoing";
    public static final String WEATHER = "weather";
    public static final String LANDSCAPES = "landscapes";

    private NotificationChannels() {
    }

    public static void createChannels(Context context) {
        // Notification channels exist only from API 26, so on older systems this returns without
        // creating anything.
        if (Build.VERSION.SDK_INT < 26) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing channel gets low importance, the other two default importance.
        manager.createNotificationChannel(new NotificationChannel(ONGOING, "Current weather", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(WEATHER, "Weather alerts", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel(LANDSCAPES, "New landscapes", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
