/*
 * Rewrites stored landscape references from a "/YoWindow/" path segment to "/YoWindowWeather/".
 * This covers each stored location with a local landscape, the wallpaper preference and the
 * geo-location store. The collection and location manager are then saved. doStart does the work
 * and calls done(); doFinish sets the "unlimited_landscape_references_migrated" flag that
 * MigrationTaskFactory checks before adding this task.
 */
package yo.host.migration;

import java.util.Map;

import lib.core.AppLog;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.MiscUtils;

import yo.host.AppHost;
import yo.host.startup.prefs.Prefs;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.info.LocationInfo;
import yo.wallpaper.settings.prefs.WallpaperPrefs;

public class UnlimitedLandscapeReferencesRenameTask extends Task {
    private String renameLocalPath(String oldPath) {
        // String.replace rewrites every occurrence. For example, "/sdcard/YoWindow/my.yla" becomes
        // "/sdcard/YoWindowWeather/my.yla"; a path without the segment comes back equal and is
        // left alone.
        return oldPath.replace("/YoWindow/", "/YoWindowWeather/");
    }

    @Override
    protected void doFinish(TaskEvent e) {
        Prefs.setBoolean("unlimited_landscape_references_migrated", true);
    }

    @Override
    protected void doStart() {
        AppLog.log("UnlimitedLandscapeReferencesRenameTask.doStart()");
        String filePath;
        String newFilePath;

        for (Map.Entry<String, GeoLocationInfo> entry : LocationInfoCollection.getAll().entrySet()) {
            GeoLocationInfo geoLocationInfo = entry.getValue();

            filePath = geoLocationInfo.getLandscapeId();
            // Only location ids that LandscapeInfo.isLocal accepts are renamed; the wallpaper and
            // geo-location ids below are not filtered this way.
            if (filePath != null && LandscapeInfo.isLocal(filePath)) {
                newFilePath = this.renameLocalPath(filePath);
                // Only changed ids are set and applied.
                if (!MiscUtils.equalsNullSafe(filePath, newFilePath)) {
                    AppLog.log("Migration, location, id=" + geoLocationInfo.getId() + ", " + filePath + " replaced with " + newFilePath);
                    geoLocationInfo.setLandscapeId(newFilePath);
                    geoLocationInfo.apply();
                }
            }
        }

        filePath = WallpaperPrefs.getLandscapeId();
        if (filePath != null) {
            newFilePath = this.renameLocalPath(filePath);
            if (!MiscUtils.equalsNullSafe(filePath, newFilePath)) {
                AppLog.log("Migration, wallpaper, " + filePath + " replaced with " + newFilePath);
                WallpaperPrefs.setLandscapeId(newFilePath);
            }
        }

        LocationManager host = AppHost.getInstance().getModel().getLocationManager();
        LocationInfo geoLocationInfo = host.getGeoLocationStore();
        if (geoLocationInfo != null) {
            filePath = geoLocationInfo.getLandscapeId();
            if (filePath != null) {
                newFilePath = this.renameLocalPath(filePath);
                if (!MiscUtils.equalsNullSafe(filePath, newFilePath)) {
                    AppLog.log("Migration, geoLocationInfo, " + filePath + " replaced with " + newFilePath);
                    geoLocationInfo.setLandscapeId(newFilePath);
                    // The geo-location store only dispatches its changes; host.apply below saves
                    // it.
                    geoLocationInfo.dispatchChanges();
                }
            }
        }

        // Both saves run even when nothing was renamed.
        LocationInfoCollection.applyAll();
        host.apply();
        this.done();
    }
}
