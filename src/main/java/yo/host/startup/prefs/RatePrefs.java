package yo.host.startup.prefs;

/**
 * Rating prompt settings.
 */
public final class RatePrefs {
    private RatePrefs() {
    }

    /**
     * Shows the rate row whether or not the user rated already (a testing aid).
     */
    public static boolean isAlwaysShown() {
        // Off unless a tester turns it on.
        return Prefs.getBoolean("rate_always_shown", false);
    }
}
