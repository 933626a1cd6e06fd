package rs.lib.mp.geo;

/**
 * A place on the earth in degrees: latitude north positive, longitude east positive.
 */
public final class GeoPoint {
    private final double latitude;
    private final double longitude;

    /**
     * There is no range check: values outside -90..90 and -180..180 are kept as given.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
