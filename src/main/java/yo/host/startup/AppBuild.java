package yo.host.startup;

/**
 * The build's flavour, set by the host at start.
 */
public final class AppBuild {
    /**
     * Starts as FALSE, so a read before the host sets it sees a value, not null.
     */
    public static Boolean debugBuild = Boolean.FALSE;
    public static LocationBootstrap.Store store = LocationBootstrap.Store.PLAY_STORE;

    private AppBuild() {
    }
}
