package yo.host;

/**
 * The host's callbacks to the screens; none are set yet.
 */
public final class HostCallbacks {
}
