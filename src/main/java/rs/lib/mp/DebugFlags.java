package rs.lib.mp;

/**
 * Build and debug switches, set once at start.
 */
public final class DebugFlags {
    /**
     * Every flag is false until set.
     */
    public static boolean isDebug;
    public static boolean isBeta;
    public static boolean devMode;
    /**
     * Turns on the debug-only checks of MiscUtils.
     */
    public static boolean debugChecks;
    public static boolean strictChecks;
    public static boolean failFast;
    public static boolean crashReportingEnabled;
    public static boolean previewLinks;
    public static boolean useWorkManager;
    public static boolean isQuickScaleEnabled;

    private DebugFlags() {
    }
}
