package yo.notification;

import android.content.Context;

/**
 * The app's notifications: once started, the new-landscapes notification follows the home
 * location.
 */
public final class NotificationController {
    private final LandscapeNotificationController landscapes;

    public NotificationController(Context context) {
        landscapes = new LandscapeNotificationController(context);
    }

    public void start() {
        // Only the landscape notifications are started here.
        landscapes.start();
    }
}
