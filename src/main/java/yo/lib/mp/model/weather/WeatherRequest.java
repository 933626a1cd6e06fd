package yo.lib.mp.model.weather;

import java.util.HashMap;

import rs.lib.mp.net.UrlEncoder;

/**
 * A request for a location's weather: "current", "forecast" or "nowcasting", from a provider.
 */
public final class WeatherRequest {
    private final String locationId;
    private final String requestId;
    private final String providerId;
    private String loadedProviderId;
    private String stationId;
    public HashMap<String, String> params;
    /**
     * What asked for it: the background (a worker) or the user, which part (clientItem), under
     * which name; a background download may wait downloadDelay ms.
     */
    public boolean background;
    public String clientItem;
    public String name;
    public long downloadDelay;
    /**
     * A new request counts as manual until setManual(false).
     */
    private boolean manual = true;

    public WeatherRequest(String locationId, String requestId, String providerId) {
        this.locationId = locationId;
        this.requestId = requestId;
        this.providerId = providerId;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getProviderId() {
        return providerId;
    }

    /**
     * The provider the location's stored settings name.
     */
    public void setLoadedProviderId(String providerId) {
        loadedProviderId = providerId;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * One cache entry per location, request and provider.
     */
    public String getKey() {
        // Station, params and the other fields are not in the key, so requests differing only in
        // those share one entry. A null provider gives "gn:123/current/null".
        return locationId + "/" + requestId + "/" + providerId;
    }

    public String toQuery() {
        UrlEncoder encoder = UrlEncoder.instance;
        // requestId is not encoded, so it must already be URL-safe, like "current".
        StringBuilder text = new StringBuilder("location=" + encoder.encode(locationId) + "&request=" + requestId);
        // Provider and station appear only when set.
        if (providerId != null) {
            text.append("&provider=").append(encoder.encode(providerId));
        }
        if (stationId != null) {
            text.append("&station=").append(encoder.encode(stationId));
        }
        if (params != null) {
            // HashMap order is not fixed, so the order of the params in the query may vary.
            for (String key : params.keySet()) {
                text.append('&').append(encoder.encode(key)).append('=').append(encoder.encode(params.get(key)));
            }
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return toQuery() + ", loadedProviderId=" + loadedProviderId;
    }
}
