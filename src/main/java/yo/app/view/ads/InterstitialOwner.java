package yo.app.view.ads;

/**
 * Stand-in for the full-screen ad loaded ahead of showing, an ad service that isn't rebuilt
 * here: it never loads an ad.
 */
public class InterstitialOwner {
    /**
     * Both always false, so callers never wait for or show an ad.
     */
    public boolean isLoading() {
        return false;
    }

    public boolean isLoaded() {
        return false;
    }

    public void load() {
    }
}
