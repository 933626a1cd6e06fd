package mp.core.model.weather.data;

import java.util.ArrayList;
import java.util.List;

import lib.weather.WeatherCache;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;

/**
 * The weather downloads that run now (WeatherTask tells it), and the store their records go to.
 */
public final class WeatherLoader {
    /**
     * Shared between threads; every access goes through the synchronized methods below.
     */
    private static final List<WeatherRequest> loading = new ArrayList<>();

    private WeatherLoader() {
    }

    public static WeatherCache getStore() {
        return WeatherManager.getCache();
    }

    /**
     * Whether a download for this location and request (and name, when given) runs.
     */
    public static synchronized boolean isLoading(String locationId, String requestId, String name) {
        for (WeatherRequest request : loading) {
            // Matches equal ids, not the same request object. A null name matches any name.
            if (request.getLocationId().equals(locationId) && request.getRequestId().equals(requestId)
                    && (name == null || name.equals(request.name))) {
                return true;
            }
        }
        return false;
    }

    static synchronized void started(WeatherRequest request) {
        loading.add(request);
    }

    static synchronized void finished(WeatherRequest request) {
        // Removes one equal entry, so a request started twice stays listed after its first finish.
        loading.remove(request);
    }
}
