package yo.host.startup.prefs;

/**
 * Remembers which remote stamps (promotions, notices) the user has already seen.
 */
public final class HostUtils {
    private HostUtils() {
    }

    public static boolean isHandled(String stamp) {
        // A null stamp never counts as handled; stamp "x" is stored under key "handled_x".
        return stamp != null && Prefs.getBoolean("handled_" + stamp, false);
    }

    public static void markHandled(String stamp) {
        Prefs.setBoolean("handled_" + stamp, true);
    }
}
