/*
 * Rewrites landscape ids in three places: each stored location, the wallpaper preference and the
 * geo-location store. Caller-supplied condition and replace functions decide which ids change and
 * what they become. Afterwards the location collection and location manager are saved. It must be
 * called on the thread checked by Platform's thread controller.
 * MoveLandscapesToPermittedStorageTask uses it to swap moved file paths for document URIs.
 */
package yo.host.migration;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import lib.core.AppLog;

import rs.lib.mp.Platform;

import yo.host.AppHost;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.info.LocationInfo;
import yo.wallpaper.settings.prefs.WallpaperPrefs;

public final class LandscapeIdReplacer {
    /**
     * Replaces a landscape id that fits the condition using the replace function
     * @param condition checks if this landscape id needs replacement
     * @param replace replaces landscape id with the new one
     */
    public final void replaceLandscapeIds(Function1<? super String, Boolean> condition, Function1<? super String, String> replace) {
        Platform.getThreadController().checkThread();
        for (Map.Entry<String, GeoLocationInfo> entry : LocationInfoCollection.getAll().entrySet()) {
            GeoLocationInfo geoLocationInfo = entry.getValue();

            String landscapeId = geoLocationInfo.getLandscapeId();
            // Null ids are skipped without calling condition; each matching location is applied on
            // its own.
            if (landscapeId != null && condition.invoke(landscapeId)) {
                String newId = replace.invoke(landscapeId);
                AppLog.logFormat("LandscapeIdReplacer", "replace: location landscapeId %s with %s", landscapeId, newId);
                geoLocationInfo.setLandscapeId(newId);
                geoLocationInfo.apply();
            }
        }
        String wallpaperLandscapeId = WallpaperPrefs.getLandscapeId();
        // The wallpaper id lives in WallpaperPrefs and is written there directly.
        if (wallpaperLandscapeId != null && condition.invoke(wallpaperLandscapeId)) {
            String newId = replace.invoke(wallpaperLandscapeId);
            AppLog.logFormat("LandscapeIdReplacer", "replace: wallpaper landscapeId %s with %s", wallpaperLandscapeId, newId);
            WallpaperPrefs.setLandscapeId(newId);
        }

        AppHost host = AppHost.getInstance();
        LocationManager locationManager = host.getModel().getLocationManager();
        LocationInfo locationInfo = locationManager.getGeoLocationStore();
        String landscapeId = locationInfo.getLandscapeId();
        if (landscapeId != null && condition.invoke(landscapeId)) {
            String newId = replace.invoke(landscapeId);
            AppLog.logFormat("LandscapeIdReplacer", "replace: geolocation landscapeId %s with %s", landscapeId, newId);
            locationInfo.setLandscapeId(newId);
            // The geo-location store only dispatches its changes here; locationManager.apply below
            // saves it.
            locationInfo.dispatchChanges();
        }

        // Both saves run even when nothing matched.
        LocationInfoCollection.applyAll();
        locationManager.apply();

    }

}
