package rs.lib.mp;

/**
 * Whether tracing output is on (beta builds).
 */
public final class TraceConfig {
    /**
     * A static boolean starts false, so tracing is off until something sets it.
     */
    public static boolean enabled;

    private TraceConfig() {
    }
}
