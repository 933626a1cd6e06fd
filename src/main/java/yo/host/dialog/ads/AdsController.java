package yo.host.dialog.ads;

/**
 * Stand-in for the main screen's ad service, which can't be had here: it loads and shows no ad.
 */
public class AdsController {
    /**
     * Nothing is held, so there is nothing to release.
     */
    public void dispose() {
    }
}
