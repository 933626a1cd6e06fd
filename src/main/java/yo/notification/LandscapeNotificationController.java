/*
 * After start(), watches the home location's info for changes; when new-landscape notifications
 * are enabled and there are landscapes to notify about, it marks them notified, loads the first
 * one's preview with Picasso and, once the bitmap arrives, posts a big-picture notification that
 * opens the main activity. A second listener follows home-location changes by moving the info
 * listener to the new home's info. start() must run before either listener fires, since both read
 * locationManager and locationInfo.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import kit.android.AppContext;
import lib.core.AppLog;

import mobile.domain.model.app.landscape.LandscapeUrls;

import rs.lib.mp.Analytics;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.util.MiscUtils;

import yo.activity.ActivityIntents;
import yo.app.R;
import yo.host.AppHost;
import yo.host.startup.prefs.NotificationSettings;
import yo.host.widgets.WidgetSync;
import yo.lib.model.LocationLandscapeUtil;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.LocationInfoCollection;

/**
 * Controls new landscape notification, the notification that appears on the notification bar
 * after new landscapes added to the home location.
 */
public class LandscapeNotificationController {
    private final Context context;
    /**
     * Info of the current home location; serverUpdateListener is attached to its onChange and
     * moves with it when the home changes.
     */
    private GeoLocationInfo locationInfo;
    /**
     * The location manager that start() subscribed to: its listeners read it.
     */
    private LocationManager locationManager;
    private EventListener<Event> homeLocationListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            String id = locationManager.getHomeLocationId();
            // The listener is moved only when the home id actually changed, so repeated change
            // events for the same home add no duplicate listener.
            if (!MiscUtils.equalsNullSafe(locationInfo.getId(), id)) {
                locationInfo.onChange.remove(serverUpdateListener);
                locationInfo = LocationInfoCollection.get(id);
                locationInfo.onChange.add(serverUpdateListener);
            }
        }
    };
    /**
     * Held in a field so the same instance can be removed from the old info's onChange.
     */
    private EventListener<Event> serverUpdateListener = event -> handleServerLocationInfoUpdate(event);
    /**
     * Created once per controller, on Android O and later only, then reused.
     */
    private NotificationChannel channel;
    /**
     * Set when a preview load starts; showNotification reports it to analytics and clears it.
     */
    private String pendingLandscapeId;
    /**
     * Holding the target in a field keeps it reachable for Picasso, which holds targets weakly; a
     * failed load shows nothing.
     */
    private Target bitmapTarget = new Target() {
        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            showNotification(bitmap);
        }

        @Override public void onBitmapFailed(Exception e, Drawable d) {

        }

        @Override public void onPrepareLoad(Drawable d) {

        }
    };

    private void handleServerLocationInfoUpdate(Event event) {
        if (!NotificationSettings.isNewLandscapesEnabled()) {
            return;
        }

        String id = locationManager.getHomeLocationId();
        String[] ids = LocationLandscapeUtil.findLandscapesToNotifyAbout(id);
        boolean notify = ids.length != 0;
        AppLog.log("handleServerLocationInfoUpdate: notify=" + notify);
        if (notify) {

            // Marking runs right after the preview load is started, before any bitmap arrives;
            // with ids {"a","b"} only "a" is previewed, while every landscape of the home location
            // is marked.
            notifyNewLandscapes(ids);
            LocationLandscapeUtil.markAllLandscapesNotified(id);
        }
    }

    public void start() {
        locationManager = AppHost.getInstance().getModel().getLocationManager();
        locationManager.changeDispatcher.add(homeLocationListener);

        String locationId = locationManager.getHomeLocationId();
        // If no info exists for the home location, start throws a RuntimeException naming the id,
        // after homeLocationListener has already been added.
        locationInfo = LocationInfoCollection.find(locationId);
        if (locationInfo == null) {
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId="
                    + locationId);
        }
        locationInfo.onChange.add(serverUpdateListener);
    }

    public LandscapeNotificationController(Context context) {
        this.context = context;
    }

    private void notifyNewLandscapes(String[] ids) {
        // Only the first id is previewed; the caller passes a non-empty array.
        String name = ids[0];
        String url = LandscapeUrls.getPreviewUrl(name);
        pendingLandscapeId = name;
        WidgetSync.getPicasso().load(url).into(bitmapTarget);
    }

    private void showNotification(Bitmap bitmap) {
        Context context = AppContext.getInstance().getContext();
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle style  = new NotificationCompat.BigPictureStyle();
        // The home location is looked up again because it may have changed while the bitmap
        // loaded; when it is missing, no notification is posted and pendingLandscapeId stays set.
        GeoLocationInfo info = LocationInfoCollection.find(locationManager.getHomeLocationId());
        if (info == null) {
            return;
        }
        String bigText = info.getName() + ". " + Localization.get("New landscapes added");
        style.setSummaryText(bigText);
        Drawable icon = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);
        // bigLargeIcon needs a Bitmap, so the launcher drawable is drawn at its intrinsic size
        // onto a cleared ARGB_8888 bitmap.
        Bitmap iconBitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        iconBitmap.eraseColor(0);
        Canvas canvas = new Canvas(iconBitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        style.bigLargeIcon(iconBitmap);
        style.bigPicture(bitmap);
        style.setSummaryText(bigText);
        builder.setStyle(style);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle(bigText);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        String title = Localization.get("New landscapes added");

        String id = "landscapes";
        int version = Build.VERSION.SDK_INT;
        // Notification channels exist only from API 26; the channel with id "landscapes" is
        // registered once and the builder is pointed at it.
        if (version >= Build.VERSION_CODES.O) {
            if (channel ==null) {
                channel =  new NotificationChannel(id, title, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }

            builder.setChannelId(id);
        }

        Intent intent = ActivityIntents.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
        // intent; FLAG_IMMUTABLE states the mutability that newer Android versions require.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setContentText(Localization.get("New landscapes added"));

        Notification notification = builder.build();
        Map<String, String> params = new HashMap<String, String>();
        params.put("landscapeId", pendingLandscapeId);
        Analytics.logEvent("new_landscape_notification", params);
        AppLog.log("new_landscape_notification, id=" + pendingLandscapeId);
        pendingLandscapeId = null;

        // The fixed id means a new landscape notification replaces an earlier one instead of
        // stacking.
        manager.notify(31, notification);
    }
}
