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
 * location's name, and stops when the setting turns off.
 */
@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
    @Test
    public void ongoingNotificationFollowsSetting() throws Exception {
        AppHost host = HostFixture.load();
        Application app = (Application) host.getContext();
        shadowOf(app).clearStartedServices(); // the load's (the SDKs' advertising-id binds)
        NotificationSettings.setEnabled(true);
        host.runRefreshWork();
        assertTrue(host.isOngoingNotificationActive());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OngoingNotificationService.class.getName(), started.getComponent().getClassName());
        OngoingNotificationService service = Robolectric.buildService(OngoingNotificationService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("London", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        NotificationSettings.setEnabled(false);
        host.runRefreshWork();
        assertFalse(host.isOngoingNotificationActive());
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
