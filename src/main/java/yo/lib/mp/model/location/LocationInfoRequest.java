package yo.lib.mp.model.location;

import rs.lib.mp.net.UrlEncoder;

/**
 * What the location server is asked: a location by id, the location of the device's internet
 * address (id "auto"), or the city nearest to a point (setLatLon).
 */
public final class LocationInfoRequest {
    public final String id;
    public String name;
    public boolean background;
    public String clientItem;
    /**
     * NaN means no point is set, and the request goes by id.
     */
    private float latitude = Float.NaN;
    private float longitude = Float.NaN;

    public LocationInfoRequest(String id) {
        this.id = id;
    }

    public void setLatLon(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    String toQuery() {
        // A point, once set, wins over the id: "lat=51.5&lon=-0.1".
        if (!Float.isNaN(latitude)) {
            return "lat=" + latitude + "&lon=" + longitude;
        }
        return "id=" + UrlEncoder.instance.encode(id);
    }

    @Override
    public String toString() {
        return toQuery();
    }
}
