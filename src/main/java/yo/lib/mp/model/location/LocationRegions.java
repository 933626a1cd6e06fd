package yo.lib.mp.model.location;

/**
 * Which part of the world a location is in, from its coordinates.
 */
public final class LocationRegions {
    private LocationRegions() {
    }

    /**
     * Inside Europe's bounds: latitude 34 to 72, longitude -25 to 45.
     */
    public static boolean isEurope(String locationId) {
        GeoLocationInfo info = LocationInfoCollection.find(locationId);
        // An unknown location counts as outside Europe. The bounds are inclusive, so latitude 34,
        // longitude 45 is in.
        if (info == null) return false;
        double latitude = info.getLatitude();
        double longitude = info.getLongitude();
        return latitude >= 34 && latitude <= 72 && longitude >= -25 && longitude <= 45;
    }
}
