package yo.host.startup.trial;

import yo.host.startup.prefs.Prefs;

/**
 * Where the trial's start time is kept; 0 when no trial was started.
 */
public final class TrialStorage {
    private TrialStorage() {
    }

    /**
     * Kept under its own key, apart from Prefs' radar trial start time.
     */
    public static long getStartTime() {
        return Prefs.getLong("trial_start_time", 0L);
    }

    public static void setStartTime(long time) {
        Prefs.setLong("trial_start_time", time);
    }
}
