package yo.app.view.ads;

/**
 * Stand-in for the rewarded video ad, an ad service that isn't rebuilt here: it never loads an
 * ad.
 */
public class RewardedVideoOwner {
    /**
     * Both always false, so no reward is ever offered.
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
