/*
 * Decides at startup which one-time migrations to append to a composite task. Most decisions
 * compare the last-run version code with fixed thresholds and check a done-flag in Prefs. The
 * first-launch-time repair runs inline instead of as a task. MigrateSettingsTask is always added,
 * the others only when their conditions hold, and all run in the order added.
 */
package yo.host.migration;

import android.content.Context;
import android.os.Build;

import kit.android.AppContext;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.ThreadTask;

import yo.host.AppHost;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.LocationBootstrap.LicenseType;
import yo.host.startup.prefs.Prefs;

public class MigrationTaskFactory {
    private Context context = AppContext.instance().getContext();

    public MigrationTaskFactory() {
    }

    public void addMigrationTasks(CompositeTask task) {
        // For installs last run before 844 that have no first-launch time, the install time is
        // copied in; a zero install time leaves it unset.
        if (Prefs.getLastVersionCode() < 844 && Prefs.getFirstLaunchTime() == 0L && Prefs.getInstallTime() > 0L) {
            Prefs.setFirstLaunchTime(Prefs.getInstallTime());
        }

        // Added only with an UNLIMITED license, below API 29, for a last version under 694, and
        // only while the task's done-flag is unset.
        if (LocationBootstrap.licenseType == LicenseType.UNLIMITED && Build.VERSION.SDK_INT < 29 && Prefs.getLastVersionCode() < 694 && !Prefs.getBoolean("unlimited_landscape_references_migrated", false)) {
            task.add(new UnlimitedLandscapeReferencesRenameTask());
        }

        if (Prefs.getLastVersionCode() < 655 && !Prefs.getBoolean("weather_database_droped", false)) {
            task.add(new ThreadTask<Object>() {
                @Override
                protected void doRun() {
                    // Deletes the database with its -shm and -wal companions, then sets the flag
                    // whether or not the files existed.
                    Context context = MigrationTaskFactory.this.context;
                    context.getDatabasePath("weather.db").delete();
                    context.getDatabasePath("weather.db-shm").delete();
                    context.getDatabasePath("weather.db-wal").delete();
                    Prefs.setBoolean("weather_database_droped", true);
                }
            });
        }

        task.add(new MigrateSettingsTask());
        if (Prefs.getLastVersionCode() < 904 && !Prefs.getBoolean("fix_aeris_station_prefixes_migrated_2", false)) {
            task.add(new FixAerisStationPrefixesTask());
        }

        // The move is queued only when storage is enabled, no earlier move was recorded and
        // READ_EXTERNAL_STORAGE is granted.
        boolean moveNeeded = MoveLandscapesToPermittedStorageTask.isMoveNeeded(this.context) && AppHost.getInstance().getModel().getLandscapeStorage().isEnabled();
        if (moveNeeded) {
            task.add(new MoveLandscapesToPermittedStorageTask());
        }
    }
}
