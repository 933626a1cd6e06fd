package yo.host.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;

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
        System.clearProperty(FusedLocationProviderClient.SETTING);
    }

    @Test
    public void requestResolvesDeviceLocation() throws Exception {
        AppHost host = HostFixture.load();
        System.setProperty(FusedLocationProviderClient.SETTING, "51.51,-0.13");
        LocationManager manager = host.getModel().getLocationManager();
        AlarmNotifier source = (AlarmNotifier) manager.getGeoLocationMonitor();
        GeoLocationRequestTask task = new GeoLocationRequestTask(source);
        task.timeoutMs = 60000;
        task.start();
        WorkManager work = WorkManager.getInstance(host.getContext());
        HostFixture.await(() -> !infos(work).isEmpty());
        // the network the worker waits for is there
        WorkManagerTestInitHelper.getTestDriver(host.getContext()).setAllConstraintsMet(infos(work).get(0).getId());
        HostFixture.await(task::isFinished);

        assertNotNull(task.location);
        assertEquals("gn:2643743", task.location.getId());
        assertEquals("gn:2643743", manager.getGeoLocationStore().getLocationId());
        assertEquals(51.51, manager.getGeoLocationStore().getLatitude(), 0.01);
    }

    private static List<WorkInfo> infos(WorkManager work) {
        try {
            return work.getWorkInfosForUniqueWork("download-geo-location-info").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
