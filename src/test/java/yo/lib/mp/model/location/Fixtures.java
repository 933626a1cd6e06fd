/*
 * Gives tests the same few cities, one running stub server, and a way to wait for work finished on
 * other threads. city registers a GeoLocationInfo in LocationInfoCollection only when its id is
 * absent, so repeated calls across tests return the first instance. serve initialises the app
 * context, starts the server and sets the server URLs. await polls a condition while idling the
 * Robolectric main looper, because callbacks posted there run only when that looper is idled.
 */
package yo.lib.mp.model.location;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import app.location.server.YoServer;
import kit.android.AppContext;
import org.robolectric.RuntimeEnvironment;
import stubs.server.StubServer;

/**
 * Locations for tests, the stand-in server, and waiting for work that hops threads.
 */
public final class Fixtures {
    /**
     * Shared by every test in the JVM; it is started once and never stopped here.
     */
    private static StubServer server;

    private Fixtures() {
    }

    /**
     * The city, put into LocationInfoCollection once.
     */
    public static GeoLocationInfo city(String id, String name, double lat, double lon, String zone, String path, String seasons) {
        GeoLocationInfo info = LocationInfoCollection.find(id);
        if (info == null) {
            // Builds the server's JSON shape; the station id is "ST" plus the name's first letter,
            // so Oxford gets STO.
            info = GeoLocationInfo.fromJson("{\"server\": {\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"latitude\": \"" + lat
                    + "\", \"longitude\": \"" + lon + "\", \"e_time_zone\": \"" + zone + "\", \"path\": \"" + path
                    + "\", \"icao_id\": \"ST" + name.charAt(0) + "\", \"season_map\": \"" + seasons + "\"}}");
            LocationInfoCollection.add(info);
        }
        return info;
    }

    public static GeoLocationInfo oxford() {
        return city("gn:2640729", "Oxford", 51.75, -1.26, "1:00", "2635167/6269131/2640729",
                "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter");
    }

    public static GeoLocationInfo london() {
        return city("gn:2643743", "London", 51.51, -0.13, "1:00", "2635167/6269131/2643743",
                "01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked");
    }

    public static GeoLocationInfo newYork() {
        return city("gn:5128581", "New York", 40.71, -74.01, "-4:00", "6252001/5128638/5128581",
                "02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter");
    }

    /**
     * Starts the stand-in once and points the server addresses at it, as the setting does.
     */
    public static void serve() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        startServer();
        YoServer.init("http://android1.skyapp.example", "test");
        YoServer.locationServerUrl = "http://location1.skyapp.example";
    }

    /**
     * Starts the stand-in once and points the setting at it.
     */
    public static void startServer() throws Exception {
        if (server == null) {
            // Port 0 lets the server choose a free port, which getPort reads back.
            server = StubServer.start(0, Path.of("stubs/server/cities.json"));
        }
        // The property is set on every call, even when the server was already running.
        System.setProperty(YoServer.SETTING, "127.0.0.1:" + server.getPort());
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of 10 ms, about five seconds, and each round idles the main looper
        // so posted results get delivered.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after all rounds.
        assertTrue("done in time", done.getAsBoolean());
        // what the work posts last runs before the test ends
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
