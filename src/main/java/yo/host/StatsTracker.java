package yo.host;

import rs.lib.mp.time.TimeUtil;
import yo.host.startup.prefs.Prefs;

/**
 * Keeps the usage figures: the install and first launch times.
 */
final class StatsTracker {
    void start() {
        long now = TimeUtil.now();
        // Zero means never set, so each time is stored on the first start and kept afterwards.
        if (Prefs.getInstallTime() == 0L) {
            Prefs.setInstallTime(now);
        }
        if (Prefs.getFirstLaunchTime() == 0L) {
            Prefs.setFirstLaunchTime(now);
        }
    }
}
