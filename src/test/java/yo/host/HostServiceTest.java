package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.service.OngoingNotificationService;
import yo.host.startup.prefs.NotificationSettings;

/**
 * H7: the ongoing-notification service starts when the setting turns on and stops when it turns
 * off.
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

        NotificationSettings.setEnabled(false);
        host.runRefreshWork();
        assertFalse(host.isOngoingNotificationActive());
        assertEquals(OngoingNotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
