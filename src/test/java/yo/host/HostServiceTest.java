package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.host.service.OngoingNotificationService;
import yo.host.startup.prefs.NotificationSettings;

/**
 * H7: the ongoing-notification service starts when the setting turns on, shows the home
 * location's name and, once its weather is known, its temperature, and stops when the setting
 * turns off.
 */
@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
    @Test
    public void ongoingNotificationFollowsSetting() throws Exception {
        AppHost host = HostFixture.load();
        Application app = (Application) host.getContext();
        // Cleared so the next started service read below is the one the setting starts.
        shadowOf(app).clearStartedServices(); // the load's (the SDKs' advertising-id binds)
        NotificationSettings.setEnabled(true);
        // The setting takes effect when the refresh work runs; that is when the service is
        // started.
        host.runRefreshWork();
        assertTrue(host.isOngoingNotificationActive());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself. Building it with the captured
        // intent runs onCreate and onStartCommand (flags 0, start id 1).
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1).get();
        // the home's weather comes from the stand-in (the background work the refresh started)
        HostFixture.await(() -> shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT) != null);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("London", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // An optional minus and digits before °C, e.g. "-3°C" or "12°C".
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("-?\\d+°C"));

        NotificationSettings.setEnabled(false);
        host.runRefreshWork();
        assertFalse(host.isOngoingNotificationActive());
        // Stopping shows as a stopped-service intent for the same class.
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
