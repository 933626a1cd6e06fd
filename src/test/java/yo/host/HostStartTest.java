package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.server.YoServer;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.prefs.Prefs;
import yo.host.worker.CheckShowcaseVersionWorker;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;

/**
 * H1, H2: the Application of the manifest starts the host; requestLoad loads the app and the ready
 * callback finds #home resolved, the servers set up and the background work scheduled.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @Test
    public void applicationStartsHostAndLoadsApp() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof YoWindowApplication);
        assertTrue(AppHost.isCreated());
        // The Application's start of the host raised no error.
        assertEquals(null, AppHost.getInstance().initError);
        AppHost host = HostFixture.load();

        assertTrue(host.isLoadFinished());
        // The id #home had at the ready callback, which may differ from its value once the address
        // lookup answers (see firstStartTakesHomeFromThisAddress).
        assertEquals("gn:2640729", HostFixture.homeAtReady);
        // The selected id only starts with "#home", so a suffix after it passes.
        assertTrue(host.getModel().getLocationManager().getSelectedId().startsWith("#home"));
        // licensed under the build's UNLIMITED
        assertTrue(host.getModel().getPremiumState().isLicensed());
        assertEquals(LocationBootstrap.LicenseType.UNLIMITED, LocationBootstrap.licenseType);
        assertTrue(YoServer.serverUrl.endsWith(".skyapp.example"));
        // ReadyTask started the background weather work (for #home as it then resolves)
        List<WorkInfo> work = WorkManager.getInstance(host.getContext()).getWorkInfosByTag("weather_download").get();
        assertFalse(work.isEmpty());
        assertNotNull(host.getBackgroundWork());
        // a second request runs its callback at once
        boolean[] again = {false};
        // The load is finished, so the callback runs inside requestLoad itself and needs no
        // waiting.
        host.requestLoad(() -> again[0] = true);
        assertTrue(again[0]);
    }

    /**
     * The load's daily showcase work asks the server for the showcase's version and keeps it.
     */
    @Test
    public void showcaseWorkKeepsTheServersVersion() throws Exception {
        HostFixture.load();
        // The builder runs the worker directly, outside WorkManager's scheduling and constraints.
        Worker worker = TestWorkerBuilder.from(RuntimeEnvironment.getApplication(), CheckShowcaseVersionWorker.class,
                Executors.newSingleThreadExecutor()).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        // The version exactly as the server returns it, kept as a string.
        assertEquals("1", Prefs.getString("showcase_version"));
    }

    /**
     * A fresh app's load asks the server where this machine's address is: #home is its answer,
     * and the options keep it, which the next start reads back instead of asking.
     */
    @Test
    public void firstStartTakesHomeFromThisAddress() throws Exception {
        LocationManager manager = HostFixture.load().getModel().getLocationManager();
        assertEquals("gn:2643743", manager.resolveLocationId("#home"));
        // The options keep it under favoriteLocations, ipLocation, locationId.
        assertEquals("gn:2643743", Options.getRead().getJson().getJSONObject("favoriteLocations")
                .getJSONObject("ipLocation").getString("locationId"));
    }
}
