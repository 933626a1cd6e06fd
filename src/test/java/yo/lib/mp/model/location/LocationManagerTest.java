/*
 * Drives LocationManager through home resolution, selection, recents and favourites, saved state,
 * weather request building and server lookups. setUp registers Oxford, London and New York so
 * their ids resolve without the network. The two server tests call Fixtures.serve and wait with
 * Fixtures.await. The manager is fresh for each test, but LocationInfoCollection and the provider
 * settings are static. That is why the provider test restores its default in finally.
 */
package yo.lib.mp.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ObjectEvent;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.location.info.LocationInfoSource;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.cache.WeatherRecord;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    private final LocationManager manager = new LocationManager();

    @Before
    public void setUp() {
        Fixtures.oxford();
        Fixtures.london();
        Fixtures.newYork();
    }

    /**
     * Wraps a filled map as a JsonObject so the read methods receive what the write methods
     * produced.
     */
    private static JsonObject json(LinkedHashMap<String, JsonElement> map) {
        return new JsonObject(map);
    }

    @Test
    public void homeSelectionRecentsAndStateRoundTrip() {
        // #home: the built-in Oxford, then the IP location, the fixed home, the geo-location
        assertEquals("gn:2640729", manager.resolveLocationId("#home"));
        IpLocationInfo ip = new IpLocationInfo();
        ip.setLocationId("gn:5128581");
        manager.setIpLocationInfo(ip);
        assertEquals("gn:5128581", manager.resolveLocationId("#home"));
        manager.setFixedHomeId("gn:2643743");
        assertEquals("gn:2643743", manager.getHomeId());
        manager.getGeoLocationStore().setLocationId("gn:2640729");
        manager.setGeoLocationEnabled(true);
        // Enabled geo-location wins over both the fixed home and the IP location for #home, while
        // getHomeId above still returns the fixed home.
        assertEquals("gn:2640729", manager.resolveLocationId("#home"));

        // selection goes to the top of the recents and reaches listeners as one delta
        List<LocationDelta> deltas = new ArrayList<>();
        manager.changeDispatcher.add(e -> deltas.add((LocationDelta) ((ObjectEvent) e).data));
        manager.selectLocation("gn:5128581");
        manager.selectLocation("#home", false);
        // The two selections are merged: flushPendingDelta sends one delta, and idling the looper
        // delivers it to the listener.
        assertTrue(manager.flushPendingDelta());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deltas.size());
        assertTrue(deltas.get(0).recentsChanged);
        assertEquals("#home", manager.getSelectedId());
        // Selecting #home with false adds no recent, so only the explicit id is kept.
        assertEquals(List.of("gn:5128581"), manager.getRecents());

        // favourites stay on top; past 70 the oldest plain recent goes
        manager.setFavorite("gn:5128581", true, null);
        // One favourite plus 71 new ids makes 72 entries. Trimming to 70 drops the two oldest
        // plain ones, gn:1 and gn:2, and the newest, gn:71, sits right below the favourite.
        for (int i = 1; i <= 71; i++) {
            manager.addRecentAndTrim("gn:" + i);
        }
        assertEquals(70, manager.getRecents().size());
        assertEquals("gn:5128581", manager.getFirstRecent());
        assertEquals("gn:71", manager.getRecents().get(1));
        assertFalse(manager.containsRecent("gn:2"));
        assertTrue(manager.containsRecent("gn:3"));

        // state and recents written and read back
        manager.getGeoLocationStore().setCoordinates(90, 180);
        LinkedHashMap<String, JsonElement> state = new LinkedHashMap<>();
        manager.saveState(state);
        // Recents are rebuilt after the state is saved, so the recents JSON is written from this
        // two-entry list with New York as favourite.
        manager.clearRecents();
        manager.addRecents(List.of("gn:2643743", "gn:5128581"), false);
        manager.setFavorite("gn:5128581", true, null);
        LinkedHashMap<String, JsonElement> recents = new LinkedHashMap<>();
        manager.writeRecentLocationsJson(recents);

        LocationManager restored = new LocationManager();
        restored.readState(json(state));
        restored.readRecentLocationsJson(json(recents), false);
        assertEquals("gn:2643743", restored.getFixedHomeId());
        assertEquals("#home", restored.getSelectedId());
        assertTrue(restored.isGeoLocationEnabled());
        assertEquals("gn:2640729", restored.resolveLocationId("#home"));
        assertEquals(90, restored.getGeoLocationStore().getLatitude(), 0);
        assertEquals(180, restored.getGeoLocationStore().getLongitude(), 0);
        assertEquals("gn:5128581", restored.getIpLocationInfo().getLocationId());
        // The favourite reads back first even though it was added second.
        assertEquals(List.of("gn:5128581", "gn:2643743"), restored.getRecents());
        assertTrue(restored.isFavorite("gn:5128581"));
    }

    @Test
    public void recentsReadAgainAreKept() {
        manager.addRecents(List.of("gn:2643743", "gn:5128581"), false);
        LinkedHashMap<String, JsonElement> recents = new LinkedHashMap<>();
        manager.writeRecentLocationsJson(recents);
        // Reading recents into a manager that already holds them leaves the list unchanged, with
        // no duplicates and no reordering.
        manager.readRecentLocationsJson(json(recents), false);
        assertEquals(List.of("gn:2643743", "gn:5128581"), manager.getRecents());
    }

    @Test
    public void moveToTopTakesResolvedIdsAndKeepsPlainRecentsBelowFavorites() {
        manager.addRecents(List.of("gn:2643743", "gn:5128581", "gn:2640729"), false);
        List<Integer> moves = new ArrayList<>();
        // A bare numeric id is resolved to its gn: form, and the callback receives its old index,
        // 2.
        manager.moveToTop("2640729", (from, to, id) -> moves.add(from));
        assertEquals(List.of("gn:2640729", "gn:2643743", "gn:5128581"), manager.getRecents());
        assertEquals(List.of(2), moves);
        manager.setFavorite("gn:2643743", true, null);
        try {
            // With London a favourite, moving a plain recent to the top throws
            // IllegalStateException and leaves the favourite at the head.
            manager.moveToTop("gn:5128581", null);
            throw new AssertionError("a plain recent moved above a favorite");
        } catch (IllegalStateException expected) {
            assertEquals("gn:2643743", manager.getFirstRecent());
        }
    }

    @Test
    public void requestsTakeTheProviderChainAndCurrentOnesTheStation() {
        WeatherRequest current = manager.createRequest("gn:2643743", "current");
        // Current requests use metar and carry the city's station in the query.
        assertEquals("metar", current.getProviderId());
        // London's station: the fixture's, or the stand-in server's where a loaded host got London first
        assertTrue(current.toQuery().contains("station=" + Fixtures.london().getStationInfo().getId()));
        assertEquals("yrno", manager.createRequest("gn:2643743", "forecast").getProviderId());
        assertEquals("nws", manager.createRequest("gn:5128581", "forecast").getProviderId());
        // A default forecast provider of nws changes neither city: London still gets yrno and New
        // York nws.
        WeatherManager.providerSettings.setDefaultProviderId("forecast", "nws");
        try {
            assertEquals("yrno", manager.createRequest("gn:2643743", "forecast").getProviderId());
            assertEquals("nws", manager.createRequest("gn:5128581", "forecast").getProviderId());
        } finally {
            // providerSettings is static, so leaving the default set would affect later tests.
            WeatherManager.providerSettings.setDefaultProviderId("forecast", null);
        }
    }

    @Test
    public void ipLocationAndHomeWeatherComeFromTheServer() throws Exception {
        Fixtures.serve();
        // The server answers the IP lookup with London, and the London info arrives with its
        // landscape id.
        LocationInfoDownloadTask task = manager.detectIpLocation();
        Fixtures.await(task::isFinished);
        assertNull(task.getError());
        assertEquals("gn:2643743", manager.resolveLocationId("#home"));
        assertEquals("com.yowindow.village", LocationInfoCollection.get("gn:2643743").getLandscapeId());

        // A geo-location source with no visited places, so findBestWeather is offered none.
        manager.setGeoLocations(new NoVisits());
        WeatherRecord[] found = new WeatherRecord[1];
        // The record arrives through the callback after the download, hence the wait on found.
        manager.findBestWeather(false, "current", record -> found[0] = record);
        Fixtures.await(() -> found[0] != null);
        assertTrue(found[0].isUpdated());
        assertEquals("gn:2643743", JsonHelper.getString(found[0].getJson(), "location"));
        assertEquals("metar", JsonHelper.getString(found[0].getJson(), "provider"));
    }

    @Test
    public void nearestCityForAPoint() throws Exception {
        Fixtures.serve();
        LocationInfoRequest request = new LocationInfoRequest(null);
        // The task registers the nearest city in LocationInfoCollection, where it is found by the
        // bare id 3067696.
        request.setLatLon(50.0f, 14.5f);
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request);
        task.start();
        Fixtures.await(task::isFinished);
        assertEquals("Prague", task.getLocationInfo().getName());
        assertEquals(LocationInfoCollection.get("3067696"), task.getLocationInfo());
        assertNotNull(task.getLocationInfo().getStationInfo());
    }

    /**
     * A geo-location source that visited no place.
     */
    private static final class NoVisits implements LocationInfoSource {
        private final EventDispatcher<Event> listeners = new EventDispatcher<>();

        public void clear() {
        }

        public void dispose() {
        }

        public ArrayList<String> getVisitedIds() {
            return new ArrayList<>();
        }

        public EventDispatcher<Event> getListeners() {
            return listeners;
        }

        public void finish() {
        }

        public void prepare() {
        }

        public void update() {
        }
    }
}
