package yo.host.status;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The app's remote status and configuration: values the status store holds, else the built-in
 * defaults. listeners hear when the values are (re)read.
 */
public final class AppStatusTracker {
    /**
     * When off, only the defaults count (debug builds).
     */
    public static boolean enabled = true;
    /**
     * The fallback for a key the store lacks or holds as null. Longs and floats are typed to fit
     * getLongValue() and getFloat().
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();
    /**
     * The store of the most recently built tracker; onVersionChanged() clears only this one.
     */
    private static SharedPreferences lastStore;

    static {
        DEFAULTS.put("transient_weather_radius_meters", 15000f);
        DEFAULTS.put("first_home_weather_provider_is_default", false);
        DEFAULTS.put("purge_appdata", true);
        DEFAULTS.put("job_controller_update_interval_minutes", 30L);
        DEFAULTS.put("limit_background_weather_delay_ms", 60000L);
        DEFAULTS.put("exit_ad_minimal_launch_count", 3L);
        DEFAULTS.put("show_landscape_menu_item", true);
    }

    public final Signal<Event> listeners = new Signal<>();
    private final SharedPreferences store;
    private boolean firstStart;

    public AppStatusTracker(SharedPreferences store) {
        this.store = store;
        lastStore = store;
    }

    /**
     * A new version drops the stored status, which may not fit it.
     */
    public static void onVersionChanged() {
        // Before any tracker is built there is nothing to clear.
        if (lastStore != null) {
            lastStore.edit().clear().apply();
        }
    }

    public void start() {
        // Read before "started" is written, else every start would count as a repeat. "started"
        // sits in the status store, so after onVersionChanged() clears it the next start counts as
        // first again.
        firstStart = !store.getBoolean("started", false);
        store.edit().putBoolean("started", true).apply();
        // Listeners hear after the flag is settled, so isFirstStart() is already right.
        listeners.dispatch(Event.create());
    }

    public boolean isFirstStart() {
        return firstStart;
    }

    private Object value(String key) {
        // The whole store is read on every lookup; when enabled is off it is skipped and only
        // DEFAULTS count.
        Map<String, ?> all = enabled ? store.getAll() : null;
        Object value = all != null ? all.get(key) : null;
        return value != null ? value : DEFAULTS.get(key);
    }

    public String getString(String key) {
        Object value = value(key);
        return value != null ? value.toString() : null;
    }

    public boolean getBoolean(String key) {
        Object value = value(key);
        // Text values are parsed: "true" in any case gives true. A key with no value and no
        // default gives "null", which parses to false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public boolean isEnabled(String key) {
        return getBoolean(key);
    }

    public float getFloat(String key) {
        Object value = value(key);
        // NaN for a missing key or a non-number, e.g. the 15000 radius gives 15000.0.
        return value instanceof Number ? ((Number) value).floatValue() : Float.NaN;
    }

    public long getLongValue(String key) {
        Object value = value(key);
        // 0 for a missing key or a non-number; a float is cut to its whole part, e.g. 15000.7
        // gives 15000.
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public long getLong(String key) {
        return getLongValue(key);
    }

    /**
     * The weather server's name, null for the chosen one.
     */
    public String getServer() {
        return getString("server");
    }

    /**
     * An id that changes with each new remote notice.
     */
    public String getStamp() {
        return getString("stamp");
    }

    public int getDiscountPercent() {
        return (int) getLongValue("discount_percent");
    }

    public boolean isUpdateRequired() {
        return getBoolean("update_required");
    }

    /**
     * Whether background downloads of this request should wait while the screen is off.
     */
    public boolean shouldLimitBackground(String requestName) {
        // The global flag wins. Otherwise a request named "daily" reads "limit_background_daily",
        // and a null name skips the per-request key.
        return getBoolean("limit_background_weather") || requestName != null && getBoolean("limit_background_" + requestName);
    }
}
