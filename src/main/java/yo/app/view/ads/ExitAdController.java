package yo.app.view.ads;

import yo.activity.MainFragment;

/**
 * Stand-in for the ad shown as the user leaves the app, an ad service that isn't rebuilt here:
 * it never shows an ad, and leaving goes on at once.
 */
public class ExitAdController {
    private MainFragment fragment;

    public ExitAdController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    /**
     * The user leaves: the activity finishes.
     */
    public void openDialog() {
        // Leaving finishes the activity at once; the fragment must be attached and not disposed.
        fragment.getActivity().finish();
    }

    public void dispose() {
        fragment = null;
    }
}
