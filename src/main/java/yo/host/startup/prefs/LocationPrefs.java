package yo.host.startup.prefs;

/**
 * What the location search keeps between its openings: whether its list was shown.
 */
public final class LocationPrefs {
    /**
     * One key for both save and load keeps the two on the same preference.
     */
    private static final String SEARCH_VISIBLE = "location_search_visible";

    private LocationPrefs() {
    }

    public static void saveSearchVisible(boolean visible) {
        Prefs.setBoolean(SEARCH_VISIBLE, visible);
    }

    public static boolean loadSearchVisible() {
        // False until first saved: the list starts hidden.
        return Prefs.getBoolean(SEARCH_VISIBLE, false);
    }
}
