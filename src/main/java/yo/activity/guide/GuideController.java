package yo.activity.guide;

import yo.activity.MainFragment;
import yo.host.startup.prefs.Prefs;

/**
 * Runs the main screen's guides, one at a time, once the screen is ready; on the first launch
 * the tutorial leads.
 */
public class GuideController {
    public final MainFragment fragment;
    private Guide currentGuide;

    public GuideController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void onAppReady() {
        // Only the first launch, count 1, starts the tutorial.
        if (Prefs.getLaunchCount() == 1) {
            fragment.getAppController().getTutorialController().start();
        }
    }

    public Guide getCurrentGuide() {
        return currentGuide;
    }

    public void start(Guide guide) {
        // Replaces the current guide without finishing it.
        currentGuide = guide;
        // Current is set first, so a guide that finishes inside doStart() clears it again.
        guide.start();
    }

    void onGuideFinish(Guide guide) {
        // A replaced guide that finishes later leaves the newer one current.
        if (currentGuide == guide) {
            currentGuide = null;
        }
    }

    public void dispose() {
        currentGuide = null;
    }
}
