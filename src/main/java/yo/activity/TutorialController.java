/*
 * Shows the HINTS as stage toasts in order. start() posts the first to the GL thread, and the
 * stage screen's next onBusyChange event after each toast triggers the following one. next is the
 * index of the hint to show, or -1 when idle, so dispose() stops the chain at its next step.
 */
package yo.activity;

import mobile.app.view.stage.StageHost;
import rs.lib.mp.locale.Localization;

/**
 * The tutorial: a few hints over the stage, one after another; active until the last has
 * played.
 */
public class TutorialController {
    private static final String[] HINTS = {
            "Swipe left or right to change the time",
            "Pull down to update the weather",
            "Tap LIVE to return to the current time"
    };
    private final MainAppController controller;
    private int next = -1;

    public TutorialController(MainAppController controller) {
        this.controller = controller;
    }

    public boolean isActive() {
        return next != -1;
    }

    public void start() {
        if (isActive()) return;
        next = 0;
        controller.getGlThread().post(this::showNext);
    }

    private void showNext() {
        StageHost host = controller.getUi();
        if (next == -1 || host == null) return;
        // Reaching the end resets next, so isActive() turns false and start() can run again.
        if (next == HINTS.length) {
            next = -1;
            return;
        }
        host.stageScreen.showToast(Localization.get(HINTS[next++]));
        host.stageScreen.onBusyChange.addOnce(e -> showNext());
    }

    public void dispose() {
        next = -1;
    }
}
