/*
 * Holds one shared provider settings object and the cache taken from WeatherCache.store. The two
 * provider lookups pass the request id, such as "current" or "forecast", straight to those
 * settings.
 */
package yo.lib.mp.model.weather;

import common.data.repository.main.weather.WeatherProviderSettings;
import lib.weather.WeatherCache;

/**
 * The weather records and the provider settings.
 */
public final class WeatherManager {
    public static final WeatherProviderSettings providerSettings = new WeatherProviderSettings();
    private static final WeatherCache cache = WeatherCache.store;

    private WeatherManager() {
    }

    public static WeatherCache getCache() {
        return cache;
    }

    public static String getDefaultProviderId(String requestId) {
        return providerSettings.getDefaultProviderId(requestId);
    }

    public static String getPreferredProviderId(String requestId) {
        return providerSettings.getPreferredProviderId(requestId);
    }
}
