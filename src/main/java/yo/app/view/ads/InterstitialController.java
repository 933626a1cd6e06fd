package yo.app.view.ads;

/**
 * Stand-in for the full-screen ads shown between screens, an ad service that isn't rebuilt
 * here: it never shows an ad.
 */
public class InterstitialController {
    /**
     * Does nothing; callers go on without waiting.
     */
    public void requestShow() {
    }
}
