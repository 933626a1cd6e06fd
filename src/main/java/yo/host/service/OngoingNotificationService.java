/*
 * A foreground service that rebuilds one ongoing notification from the home location's name and
 * cached current weather. onCreate subscribes a listener to the static WeatherCache.onChange
 * signal, and onDestroy removes it. Each start command and each cache change run show, which
 * builds the notification and posts it again under the same id, so the shown one is replaced.
 */
package yo.host.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import lib.weather.WeatherCache;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.unit.Units;
import yo.app.R;
import yo.host.AppHost;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.refresh.WeatherRefresh;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.channel.NotificationChannels;

/**
 * Keeps the ongoing notification with the home location's name and current temperature in the
 * status bar while it runs; it is shown again as new weather comes.
 */
public final class OngoingNotificationService extends Service {
    public static final int NOTIFICATION_ID = 1;
    /**
     * Kept in a field so that onDestroy can pass this same listener instance to remove.
     */
    private final EventListener<Event> weatherListener = e -> show();

    @Override
    public void onCreate() {
        super.onCreate();
        WeatherCache.onChange.add(weatherListener);
    }

    @Override
    public void onDestroy() {
        WeatherCache.onChange.remove(weatherListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        show();
        // START_STICKY asks the system to recreate the service after it was killed; onStartCommand
        // does not read the intent, so a restart with a null intent still works.
        return START_STICKY;
    }

    private void show() {
        String title = Localization.get("Weather");
        // Stays null when the model is not ready or no current weather is cached, and the
        // notification then shows only the title.
        String text = null;
        // Before the host exists or has a model, the notification keeps the localized "Weather"
        // title.
        if (AppHost.isCreated() && AppHost.getInstance().getModel() != null) {
            LocationManager manager = AppHost.getInstance().getModel().getLocationModel();
            // getLocationName gives the resolved id: the name is the location info's
            GeoLocationInfo info = LocationInfoCollection.find(manager.getLocationName("#home"));
            if (info != null) {
                title = info.getName();
            }
            WeatherRefresh current = new WeatherRefresh();
            // Only the cache is searched for the home location's "current" request; nothing is
            // downloaded here.
            current.setRecord(WeatherManager.getCache().findRecord(manager.createRequest("#home", "current")));
            if (current.isAvailable()) {
                // The temperature is rounded to a whole number before the unit name is added, e.g.
                // 21.6 gives 22.
                text = Math.round(current.snapshot.temperature.getValue()) + Units.getName("c");
            }
        }
        Notification notification = new NotificationCompat.Builder(this, NotificationChannels.ONGOING)
                .setSmallIcon(R.drawable.ic_yowindow_transparent)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .build();
        // The fixed id replaces the earlier notification on every call, and calling
        // startForeground each time keeps the service in the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered.
        return null;
    }
}
