/*
 * Runs at most one app data cleanup per interval, and deletes downloaded photo landscape folders
 * that nothing uses any more. When the stored purge time has passed, it moves that time one
 * interval ahead and starts a composite task. The composite may hold a general app data file
 * purge, gated by an app status flag, and a task that deletes server photo landscape directories.
 * It picks those directories on the calling thread when the tasks are built; only the deletion
 * runs inside the thread task.
 */
package yo.host;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import lib.core.AppLog;

import kotlin.io.FilesKt;
import module.landscape.data.server.photo.ServerLandscapeDirs;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.TimeUtil;

import yo.host.startup.prefs.Prefs;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationIds;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.wallpaper.settings.prefs.WallpaperPrefs;

public class AppdataPurger {
    private static long purgeIntervalMs = 86400000L; // 24 hours

    public void onPurgeTime() {
        AppLog.log("onPurgeTime()");
        long purgeTime = Prefs.getPurgeTime();
        long now = TimeUtil.now();
        // An unset purge time lets the first call purge at once; after that, a call returns early
        // until now is strictly later than the stored time, so a call at exactly the stored time
        // still does nothing.
        if (!TimeUtil.isUnset(purgeTime) && now <= purgeTime) return; // not a time to purge yet

        // The next purge time is saved before the tasks are built or started, so a failed or slow
        // purge is not retried by further calls within the same interval.
        Prefs.setPurgeTime(now + purgeIntervalMs);

        Task task = buildPurgeTasks();
        task.start();
    }

    private Task buildPurgeTasks() {
        CompositeTask tasks = new CompositeTask();
        if (AppHost.getInstance().getAppStatus().isEnabled("purge_appdata")) {
            tasks.add(new PurgeAppdataFilesTask());
        }
        // The landscapes of every saved location are collected so their folders are kept.
        Task task = createUnusedPhotoLandscapesPurgeTask(LocationInfoCollection.getAll().keySet());
        if (task != null) {
            tasks.add(task);
        }
        return tasks;
    }

    private Task createUnusedPhotoLandscapesPurgeTask(Set<String> locationIds) {
        File landscapesDir = new File(ServerLandscapeDirs.getDirPath());
        // With no landscape folder there is nothing to delete, and no task is added to the
        // composite.
        if (!landscapesDir.exists()) return null;

        Set<String> supportedIds = new HashSet<>();
        for (String id : locationIds) {
            GeoLocationInfo info = LocationInfoCollection.find(id);
            GeoLocationInfo.ServerInfo li = info.getServerInfo();
            if (li.hasCityId()) {
                String cityId = LocationIds.normalizeId(li.getCityId());
                GeoLocationInfo cityInfo = LocationInfoCollection.find(cityId);
                // A location whose city info is missing is reported; its own landscape is kept
                // all the same.
                if (cityInfo == null) {
                    ErrorReporter.putParam("locationId", id);
                    ErrorReporter.putParam("cityId", cityId);
                    ErrorReporter.report(new IllegalStateException("cityInfo missing"));
                }
            }
            String landscapeId = info.getLandscapeId();
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                // Short ids are stored because the directory filter below matches them against
                // directory names.
                supportedIds.add(PhotoLandscape.parseShortId(landscapeId));
            }
        }
        // The built-in village landscape is protected whenever it counts as remote.
        if (LandscapeInfo.isRemote("com.yowindow.village")) {
            supportedIds.add(PhotoLandscape.parseShortId("com.yowindow.village"));
        }
        String wallpaperLandscape = WallpaperPrefs.getLandscapeId();
        if (wallpaperLandscape != null && LandscapeInfo.isRemote(wallpaperLandscape)) {
            supportedIds.add(PhotoLandscape.parseShortId(wallpaperLandscape));
        }
        GeoLocationInfo homeLi = LocationInfoCollection.find(AppHost.getInstance().getModel().getLocationModel().getHomeId());
        if (homeLi != null) {
            String landscapeId = homeLi.getLandscapeId();
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                supportedIds.add(PhotoLandscape.parseShortId(landscapeId));
            }
        }
        AppSettings settings = AppHost.getInstance().getPrefsManager().getSettings();
        String defaultLandscapeId = settings.getDefaultLandscapeId();
        if (LandscapeInfo.isRemote(defaultLandscapeId)) {
            supportedIds.add(PhotoLandscape.parseShortId(defaultLandscapeId));
        }

        String dailyQuotesLandscape = settings.getDailyQuotesLandscapeId();
        if (dailyQuotesLandscape != null && LandscapeInfo.isRemote(dailyQuotesLandscape)) {
            supportedIds.add(PhotoLandscape.parseShortId(dailyQuotesLandscape));
        }

        // select landscape directories that are not referenced anywhere
        File[] files = landscapesDir.listFiles((dir, name) -> {
            // A directory is chosen only when no setting or location refers to its short id and
            // the landscape collection has no entry for it, so known landscapes survive even when
            // unused.
            if (!new File(dir, name).isDirectory()) return false;
            if (supportedIds.contains(name)) return false;
            if (LandscapeInfoCollection.get(ServerLandscapeDirs.toLandscapeId(name)) == null) {
                return true;
            }
            return false;
        });

        // listFiles returns null on an I/O error, and then no deletion task is made.
        if (files == null) return null;

        // An empty selection is not logged, but it still yields a task that deletes nothing.
        if (files.length > 0) {
            AppLog.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + files.length);
        }

        return new ThreadTask<Object>() {
            @Override
            protected void doRun() {
                // The array was fixed when the task was built, so folders that became used later
                // are still removed.
                for (File dir : files) {
                    AppLog.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    FilesKt.deleteRecursively(dir);
                }
            }
        };
    }
}
