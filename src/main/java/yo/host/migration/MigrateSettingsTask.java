package yo.host.migration;

import yo.lib.mp.model.weather.WeatherManager;

import rs.lib.mp.task.Task;

import yo.host.AppHost;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.info.LocationInfo;

/**
 * Moves the current and forecast provider ids from the geo-location store to app-wide defaults,
 * then clears them from the store and saves it, so a later launch finds none to move.
 */
public class MigrateSettingsTask extends Task {
    @Override
    protected void doStart() {
        AppHost host = AppHost.getInstance();
        LocationManager locationManager = host.getModel().getLocationManager();
        LocationInfo geoLocationInfo = locationManager.getGeoLocationStore();
        String providerId = geoLocationInfo.getProviderId("current");
        boolean moved = providerId != null || geoLocationInfo.getProviderId("forecast") != null;
        // A null id means there is nothing to move, and the default stays as it is.
        if (providerId != null) {
            WeatherManager.providerSettings.setDefaultProviderId("current", providerId);
            geoLocationInfo.setProviderId("current", null);
        }
        providerId = geoLocationInfo.getProviderId("forecast");
        if (providerId != null) {
            WeatherManager.providerSettings.setDefaultProviderId("forecast", providerId);
            geoLocationInfo.setProviderId("forecast", null);
        }
        if (moved) {
            geoLocationInfo.dispatchChanges();
            locationManager.markChanged();
            locationManager.flushPendingDelta();
        }
        this.done();
    }
}
