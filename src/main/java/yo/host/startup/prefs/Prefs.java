package yo.host.startup.prefs;

import android.content.SharedPreferences;

import kit.android.AppContext;

/**
 * The host's own preferences, kept in the app's shared preferences.
 */
public final class Prefs {
    private Prefs() {
    }

    /**
     * Read on every call, so all accessors go through the app context's current preferences.
     */
    private static SharedPreferences prefs() {
        return AppContext.getInstance().getAppPreferences();
    }

    public static String getString(String key) {
        // Null when the key was never set.
        return prefs().getString(key, null);
    }

    public static void setString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background.
        prefs().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static float getFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void setBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The locale the user chose, null for the system's.
     */
    public static String getLocaleId() {
        return getString("locale_id");
    }

    /**
     * -1 before the first launch is counted.
     */
    public static int getLaunchCount() {
        // The -1 default lets callers tell "never counted" from a stored 0.
        return getInt("launch_count", -1);
    }

    /**
     * The main screen counts its launches (stored as an int).
     */
    public static void setLaunchCount(long count) {
        // The count is narrowed to int, so values above Integer.MAX_VALUE wrap to negative ones.
        setInt("launch_count", (int) count);
    }

    public static long getSessionCount() {
        return getLong("session_count", 0L);
    }

    public static void setSessionCount(long count) {
        setLong("session_count", count);
    }

    /**
     * When the main screen last stopped, 0 before it ever did.
     */
    public static long getLastStopTime() {
        // Also 0 after a clear, which reads as "never stopped".
        return getLong("last_stop_time", 0L);
    }

    public static void setLastStopTime(long time) {
        setLong("last_stop_time", time);
    }

    public static void setLastDestroyTime(long time) {
        setLong("last_destroy_time", time);
    }

    public static void markRateRequested() {
        setBoolean("rate_requested", true);
    }

    public static void setPhotoLandscapeMade() {
        setBoolean("photo_landscape_made", true);
    }

    /**
     * The main screen hides the system bars, off unless the user turns it on.
     */
    public static boolean isFullscreen() {
        return getBoolean("fullscreen", false);
    }

    public static boolean isStatusBarVisible() {
        return getBoolean("status_bar_visible", true);
    }

    /**
     * Whether the exit ad may show when the free edition is left.
     */
    public static boolean isExitAdEnabled() {
        return getBoolean("exit_ad_enabled", true);
    }

    /**
     * When the location permission was last asked for.
     */
    public static final TimeValue locationPermissionAsk = new TimeValue("location_permission_ask_time");

    /**
     * A time kept under its own key.
     */
    public static final class TimeValue {
        /**
         * The preference key; each instance owns one key.
         */
        private final String key;

        TimeValue(String key) {
            this.key = key;
        }

        public void setTime(long time) {
            setLong(key, time);
        }
    }

    /**
     * The version code of the last launch, -1 before the first one was stored.
     */
    public static int getLastVersionCode() {
        // The -1 default marks the first launch, when no version was stored yet.
        return getInt("last_version_code", -1);
    }

    public static void setInstallVersionCode(int versionCode) {
        setInt("install_version_code", versionCode);
    }

    public static long getPurgeTime() {
        return getLong("purge_time", 0L);
    }

    public static void setPurgeTime(long time) {
        setLong("purge_time", time);
    }

    public static long getFirstLaunchTime() {
        return getLong("first_launch_time", 0L);
    }

    public static void setFirstLaunchTime(long time) {
        setLong("first_launch_time", time);
    }

    public static long getInstallTime() {
        return getLong("install_time", 0L);
    }

    public static void setInstallTime(long time) {
        setLong("install_time", time);
    }

    public static long getRadarTrialStartTime() {
        return getLong("radar_trial_start_time", 0L);
    }

    public static void setRadarTrialStartTime(long time) {
        setLong("radar_trial_start_time", time);
    }

    public static int getRadarTrialDaysLeft() {
        // A fresh install starts with 3 days of radar trial.
        return getInt("radar_trial_days_left", 3);
    }

    public static void setRadarTrialDaysLeft(int days) {
        setInt("radar_trial_days_left", days);
    }

    public static boolean isRateClicked() {
        return getBoolean("rate_clicked", false);
    }

    public static void markRateClicked() {
        setBoolean("rate_clicked", true);
    }

    public static boolean isMenuPromoEnabled() {
        return getBoolean("menu_promo_enabled", true);
    }

    /**
     * A promo is pending until the menu was opened once since it was enabled.
     */
    public static boolean isMenuPromoPending() {
        // Off by default, so no promo is pending until one is turned on.
        return getBoolean("menu_promo_pending", false);
    }
}
