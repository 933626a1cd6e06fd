package core.landscape.config;

/**
 * Whether the landscapes use the core configuration.
 */
public final class CoreConfig {
    /**
     * Defaults to false until something sets it.
     */
    public static boolean enabled;

    private CoreConfig() {
    }
}
