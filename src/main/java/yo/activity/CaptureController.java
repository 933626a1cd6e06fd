package yo.activity;

import mobile.app.view.stage.StageHost;

/**
 * Store shots and video capture (developer modes): the stage screen shows the landscape without
 * the HUD's controls (display mode 2), to be captured.
 */
public class CaptureController {
    private final MainAppController controller;

    public CaptureController(MainAppController controller) {
        this.controller = controller;
    }

    public void start() {
        // The stage screen belongs to the GL thread. Before the stage exists getUi() is null and
        // nothing changes.
        controller.getGlThread().execute(() -> {
            StageHost host = controller.getUi();
            if (host != null) {
                host.stageScreen.setMode(2);
            }
        });
    }
}
