package yo.host.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import rs.lib.mp.locale.Localization;
import yo.app.R;
import yo.host.AppHost;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.notification.channel.NotificationChannels;

/**
 * Keeps the ongoing notification with the home location's name in the status bar while it runs.
 */
public final class OngoingNotificationService extends Service {
    public static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = Localization.get("Weather");
        if (AppHost.isCreated() && AppHost.getInstance().getModel() != null) {
            // getLocationName gives the resolved id: the name is the location info's
            GeoLocationInfo info = LocationInfoCollection.find(AppHost.getInstance().getModel().getLocationModel().getLocationName("#home"));
            if (info != null) {
                title = info.getName();
            }
        }
        Notification notification = new NotificationCompat.Builder(this, NotificationChannels.ONGOING)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setContentTitle(title)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
