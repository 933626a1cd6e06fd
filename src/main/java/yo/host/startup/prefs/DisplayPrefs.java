package yo.host.startup.prefs;

/**
 * How the main screen is shown.
 */
public final class DisplayPrefs {
    private DisplayPrefs() {
    }

    /**
     * The dimmer's alpha over the stage, 0 (no dimming) to 1.
     */
    public static float getDimming() {
        // Defaults to 0: no dimming until a value is stored.
        return Prefs.getFloat("dimming", 0f);
    }
}
