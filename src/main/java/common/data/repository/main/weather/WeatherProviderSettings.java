package common.data.repository.main.weather;

import java.util.HashMap;

/**
 * Which weather provider serves which request. The user's default for a request wins over the
 * location's own provider; without one the built-in default serves.
 */
public final class WeatherProviderSettings {
    /**
     * This map is shared by every instance and filled once by the static block.
     */
    private static final HashMap<String, String> BUILT_IN = new HashMap<>();
    private final HashMap<String, String> userDefaults = new HashMap<>();

    static {
        BUILT_IN.put("current", "metar");
        BUILT_IN.put("forecast", "yrno");
        BUILT_IN.put("nowcasting", "yrno");
    }

    public void setDefaultProviderId(String requestId, String providerId) {
        // A null provider clears the user's default, so the built-in one serves again.
        if (providerId == null) {
            userDefaults.remove(requestId);
        } else {
            userDefaults.put(requestId, providerId);
        }
    }

    public boolean requiresDefaultProvider(String requestId) {
        // True only for user defaults, never for the built-in ones.
        return userDefaults.containsKey(requestId);
    }

    public String getPreferredProviderId(String requestId) {
        return userDefaults.get(requestId);
    }

    public String getDefaultProviderId(String requestId) {
        String id = userDefaults.get(requestId);
        // With no user default, "forecast" gives "yrno". An unknown request gives null.
        return id != null ? id : BUILT_IN.get(requestId);
    }

    /**
     * The National Weather Service forecasts inside the United States.
     */
    public String getUsaForecastProviderId() {
        return "nws";
    }
}
