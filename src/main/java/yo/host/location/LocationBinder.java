package yo.host.location;

import lib.android.system.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager;

/**
 * The geo-location source the host gives the location manager: GeoLocationMonitor bound to the
 * device's location monitor, which setLocationMonitor replaces (when the locale changes).
 */
public final class LocationBinder extends yo.host.location.GeoLocationMonitor {
    /**
     * Whether the device location takes part (set at start).
     */
    public static boolean enabled;

    public LocationBinder(LocationManager locationManager) {
        super(locationManager);
    }

    public void setLocationMonitor(GeoLocationMonitor monitor) {
        setAndroidLocationMonitor(monitor);
    }
}
