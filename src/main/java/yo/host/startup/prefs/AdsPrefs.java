package yo.host.startup.prefs;

/**
 * Ad settings.
 */
public final class AdsPrefs {
    private AdsPrefs() {
    }

    /**
     * Ads switched off altogether (a testing aid).
     */
    public static boolean isDisabled() {
        // A missing key reads as false, so ads show unless the flag is stored.
        return Prefs.getBoolean("ads_disabled", false);
    }
}
