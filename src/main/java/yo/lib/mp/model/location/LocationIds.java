package yo.lib.mp.model.location;

/**
 * Location ids: a GeoNames city is "gn:" and its GeoNames number. A bare number is the same city.
 */
public final class LocationIds {
    public static final String PREFIX = "gn:";

    private LocationIds() {
    }

    /**
     * A bare number gets the "gn:" prefix; any other id stays as it is.
     */
    public static String normalizeId(String id) {
        // Null and "" come back unchanged.
        if (id == null || id.isEmpty()) {
            return id;
        }
        // Only an id made of digits alone gets the prefix: "123" becomes "gn:123", while "gn:123"
        // and "#home" stay.
        for (int i = 0; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                return id;
            }
        }
        return PREFIX + id;
    }

    /**
     * The key of a location in LocationInfoCollection: its normalized id.
     */
    public static String toKey(String id) {
        return normalizeId(id);
    }

    public static String fromKey(String key) {
        return key;
    }

    /**
     * Ids stored by older versions may lack the prefix.
     */
    public static String normalizeStoredId(String id) {
        return normalizeId(id);
    }

    public static String stripId(String id) {
        // The id must not be null; "gn:123" gives "123".
        return id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id;
    }
}
