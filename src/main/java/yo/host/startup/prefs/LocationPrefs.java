package yo.host.startup.prefs;

import kit.android.AppContext;

/**
 * What the location search keeps between its openings: whether its list was shown.
 */
public final class LocationPrefs {
    private static final String SEARCH_VISIBLE = "location_search_visible";

    private LocationPrefs() {
    }

    public static void saveSearchVisible(boolean visible) {
        AppContext.getInstance().getAppPreferences().edit().putBoolean(SEARCH_VISIBLE, visible).apply();
    }

    public static boolean loadSearchVisible() {
        return AppContext.getInstance().getAppPreferences().getBoolean(SEARCH_VISIBLE, false);
    }
}
