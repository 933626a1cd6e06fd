package core.debug;

/**
 * Whether the debug tools of the screens are on (beta builds).
 */
public final class DebugConfig {
    /**
     * Defaults to false, so the debug tools stay off unless set.
     */
    public static boolean enabled;

    private DebugConfig() {
    }
}
