/*
 * Keeps the wallpaper's landscape id in the app's shared preferences under one key; getLandscapeId
 * answers null until an id is set.
 */
package yo.wallpaper.settings.prefs;

import kit.android.AppContext;

/**
 * The live wallpaper's settings: the landscape it shows.
 */
public final class WallpaperPrefs {
    private static final String LANDSCAPE_ID = "wallpaper_landscape_id";

    private WallpaperPrefs() {
    }

    public static String getLandscapeId() {
        return AppContext.getInstance().getAppPreferences().getString(LANDSCAPE_ID, null);
    }

    public static void setLandscapeId(String id) {
        // apply writes to disk in the background.
        AppContext.getInstance().getAppPreferences().edit().putString(LANDSCAPE_ID, id).apply();
    }
}
