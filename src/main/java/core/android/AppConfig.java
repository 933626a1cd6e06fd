package core.android;

/**
 * Process-wide UI switches: the tablet layout, and touches on the main screen blocked.
 */
public final class AppConfig {
    /**
     * Both switches start false until set.
     */
    public static boolean isTabletLayout = false;
    public static boolean isTouchBlocked = false;

    private AppConfig() {
    }
}
