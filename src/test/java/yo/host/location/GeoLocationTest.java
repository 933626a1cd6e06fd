/*
 * Drives a geo-location request end to end. The fixture loads the host, a system property supplies
 * the device fix, and a GeoLocationRequestTask built on the location manager's monitor runs until
 * it finishes. The test then checks that the task's answer and the geo-location store agree on the
 * resolved id and keep the latitude.
 */
package yo.host.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.location.FusedLocationProviderClient;
import yo.host.AppHost;
import yo.host.HostFixture;
import yo.lib.mp.model.location.LocationManager;

/**
 * H9, H10: a location request takes the device's fix (the fused stand-in), has the geo-location
 * worker resolve it on the stand-in server, and answers with the location info.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoLocationTest {
    @After
    public void restore() {
        // Clears the fix property after each test so the setting does not reach later tests in the
        // same JVM.
        System.clearProperty(FusedLocationProviderClient.SETTING);
    }

    @Test
    public void requestResolvesDeviceLocation() throws Exception {
        AppHost host = HostFixture.load();
        System.setProperty(FusedLocationProviderClient.SETTING, "51.75,-1.26");
        LocationManager manager = host.getModel().getLocationManager();
        GeoLocationMonitor source = (GeoLocationMonitor) manager.getGeoLocationMonitor();
        GeoLocationRequestTask task = new GeoLocationRequestTask(source);
        task.timeoutMs = 60000;
        task.start();
        HostFixture.await(task::isFinished);

        assertNotNull(task.location);
        assertEquals("gn:2640729", task.location.getId());
        assertEquals("gn:2640729", manager.getGeoLocationStore().getLocationId());
        // The 0.01 tolerance compares the stored latitude with the 51.75 fed in through the
        // property.
        assertEquals(51.75, manager.getGeoLocationStore().getLatitude(), 0.01);
    }
}
