package yo.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import kit.android.AppContext;
import org.robolectric.RuntimeEnvironment;
import yo.lib.mp.model.location.Fixtures;

/**
 * The program as the Application starts it (WorkManager as it configures it, on the device's
 * connected network), loaded once against the stand-in server. The load may run once per process
 * (HostLoadTask, the repositories), so later tests get the loaded host back in place of the one
 * their Application made.
 */
public final class HostFixture {
    /**
     * The host of the first load in this process. Every later load() hands it back.
     */
    private static AppHost loaded;
    /**
     * What #home resolved to when the load's ready callback ran.
     */
    static String homeAtReady;

    private HostFixture() {
    }

    /**
     * The device's network is connected, reaches the internet and is validated, as WorkManager's
     * CONNECTED work asks (Robolectric's default network has neither capability).
     */
    public static void connectNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    public static AppHost load() throws Exception {
        Fixtures.startServer();
        connectNetwork();
        // In later tests, the loaded host goes back into AppHost's static instance. AppContext
        // then points at this test's new Application.
        if (loaded != null) {
            Field field = AppHost.class.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, loaded);
            AppContext.init(RuntimeEnvironment.getApplication());
            return loaded;
        }
        AppHost host = AppHost.getInstance();
        // homeAtReady stays null until the ready callback runs, so waiting on it waits for the
        // load.
        host.requestLoad(() -> homeAtReady = host.getModel().getLocationModel().resolveLocationId("#home"));
        await(() -> homeAtReady != null);
        // the load's question for this address is answered before the tests look at #home
        await(() -> !host.getModel().getLocationModel().isIpLocationDetecting());
        loaded = host;
        return host;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // the clock moves on, so delayed messages (also other threads') come due
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // If the condition still fails after the last round, the test fails here.
        assertTrue("done in time", done.getAsBoolean());
        // After success, five more idle passes run the messages that what just finished posted,
        // before the caller checks.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
