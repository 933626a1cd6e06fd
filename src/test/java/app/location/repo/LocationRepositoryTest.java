/*
 * Runs LocationRepository against its database under Robolectric. A parcel is written and loaded
 * back into LocationInfoCollection; then, with the repository listening, adding, changing and
 * removing locations in the collection must show up in the stored rows, which rows reads straight
 * from the location queries. Writes happen in the background, so Fixtures.await polls until the
 * expected rows appear.
 */
package app.location.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.db.LocationRecord;
import kit.android.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yo.lib.mp.model.location.Fixtures;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;

@RunWith(RobolectricTestRunner.class)
public class LocationRepositoryTest {
    /**
     * Builds the minimal stored JSON: a landscape id and a server block with id, name and fixed
     * coordinates. Arguments are inserted unescaped, so they must not contain quotes.
     */
    private static String json(String id, String name) {
        return "{\"landscape\":\"com.yowindow.town\",\"server\":{\"id\":\"" + id + "\",\"name\":\"" + name
                + "\",\"latitude\":\"48.85\",\"longitude\":\"2.35\"}}";
    }

    /**
     * Sorted by id, so the snapshot's order does not depend on the query's order.
     */
    private static Map<String, String> rows() {
        TreeMap<String, String> rows = new TreeMap<>();
        for (LocationRecord record : LocationSessions.getInstance().getLocationQueries().selectAll().executeAsList()) {
            rows.put(record.id, record.json);
        }
        return rows;
    }

    @Test
    public void locationsAreWrittenReadBackAndDeleted() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        LocationRepository repository = new LocationRepository();
        // imported parcels are read back into the collection, with the built-in Oxford
        repository.writeParcels(List.of(new LocationRepository.LocationParcel("gn:2988507", json("gn:2988507", "Paris"))));
        repository.loadLocations();
        assertFalse(repository.isEmpty());
        assertEquals("Paris", LocationInfoCollection.get("gn:2988507").getName());
        // Present even though only one parcel was written.
        assertNotNull(LocationInfoCollection.get("2640729"));

        // while listening, additions and changes are written in batches, removals deleted
        repository.startListening();
        GeoLocationInfo rome = GeoLocationInfo.fromJson(json("gn:3169070", "Rome"));
        LocationInfoCollection.add(rome);
        rome.setLandscapeId("com.yowindow.seaside");
        // The change is committed; the stored row must hold the committed landscape.
        rome.commit();
        // Also waits for pending tasks, so the next read sees the final write rather than only the
        // first insert.
        Fixtures.await(() -> rows().containsKey("gn:3169070") && repository.getPendingTasks().isFinished());
        assertEquals("com.yowindow.seaside", GeoLocationInfo.fromJson(rows().get("gn:3169070")).getLandscapeId());

        LocationInfoCollection.get("gn:2988507").setLandscapeId("com.yowindow.valley");
        LocationInfoCollection.get("gn:2988507").commit();
        LocationInfoCollection.remove(rome);
        Fixtures.await(() -> !rows().containsKey("gn:3169070") && rows().get("gn:2988507").contains("valley"));
    }
}
