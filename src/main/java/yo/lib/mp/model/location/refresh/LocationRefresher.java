package yo.lib.mp.model.location.refresh;

/**
 * Whether the locations refresh their weather by themselves.
 */
public final class LocationRefresher {
    /**
     * Static, so one setting for every location; false until set.
     */
    public static boolean autoRefresh;

    private LocationRefresher() {
    }
}
