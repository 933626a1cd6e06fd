package yo.host.ui.landscape;

/**
 * The host model's updater of downloaded landscapes; it holds no state yet.
 */
public final class LandscapeUpdater {
}
