/*
 * Checks two migrations of the options JSON. MigrationTask moves legacy locations into the
 * locations database, and MigrateSettingsTask moves a provider id out of the geo-location store
 * into the weather provider settings. Each test starts a task, waits on a condition with
 * HostFixture.await, then reads the results back.
 */
package yo.host.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.db.LocationRecord;
import app.location.repo.LocationSessions;
import yo.host.HostFixture;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.weather.WeatherManager;

/**
 * H11: the migration run before the model loads moves the legacy locations of the options into the
 * locations database and drops them from the options.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    @Test
    public void legacyOptionsLocationsMoveToDatabase() throws Exception {
        Options options = Options.getWrite();
        // Of the two legacy entries, only the first carries a server id; the second has an empty
        // server object.
        options.getJson().put("locations", new JSONObject(
                "{\"location\": [{\"server\": {\"id\": \"5128581\", \"name\": \"New York\"}}, {\"server\": {}}]}"));
        // enableModifications here is paired with disableModifications at the end of the test.
        options.enableModifications();
        MigrationTask task = new MigrationTask();
        assertTrue(task.getNeed());
        task.start();
        HostFixture.await(task::isFinished);
        assertTrue(task.isSuccess());

        assertNull(options.getJson().opt("locations"));
        // A fresh task finds no need once the locations key is gone from the options.
        assertFalse(new MigrationTask().getNeed());
        List<LocationRecord> records = LocationSessions.getInstance().getLocationQueries().selectAll().executeAsList();
        LocationRecord newYork = null;
        for (LocationRecord record : records) {
            // The legacy server id 5128581 is stored with a gn: prefix, so the record is looked up
            // in that form.
            if (record.id.equals("gn:5128581")) {
                newYork = record;
            }
        }
        assertTrue(newYork.json.contains("New York"));
        options.disableModifications();
    }

    /**
     * The geo-location store's provider id becomes the default, and the store is saved without it.
     */
    @Test
    public void providerIdsMovedOutOfTheStoreAreSaved() throws Exception {
        LocationManager manager = HostFixture.load().getModel().getLocationManager();
        manager.getGeoLocationStore().setProviderId("current", "metar");
        manager.markChanged();
        manager.flushPendingDelta();
        // This first await confirms the provider id reached the options before the settings
        // migration starts, so the second await has something to see disappear.
        HostFixture.await(() -> Options.getRead().getJson().toString().contains("currentProviderId"));
        new MigrateSettingsTask().start();
        HostFixture.await(() -> !Options.getRead().getJson().toString().contains("currentProviderId"));
        assertEquals("metar", WeatherManager.providerSettings.getPreferredProviderId("current"));
        // Resets the default so the preferred provider does not carry into other tests.
        WeatherManager.providerSettings.setDefaultProviderId("current", null);
    }
}
