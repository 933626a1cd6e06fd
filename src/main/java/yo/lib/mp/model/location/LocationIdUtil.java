package yo.lib.mp.model.location;

/**
 * The GeoNames number of a location's city.
 */
public final class LocationIdUtil {
    private LocationIdUtil() {
    }

    public static String getCityId(GeoLocationInfo info) {
        // A null info gives null; "gn:123" gives "123", and an id without the prefix is returned
        // as it is.
        return info == null ? null : LocationIds.stripId(info.getId());
    }
}
