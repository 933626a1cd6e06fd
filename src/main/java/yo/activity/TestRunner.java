package yo.activity;

import lib.core.AppLog;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * What the test modes run: it logs what the screen shows, for the test to read.
 */
public class TestRunner {
    private final MainAppController controller;

    public TestRunner(MainAppController controller) {
        this.controller = controller;
    }

    public void start() {
        // The UI must be loaded before start().
        Landscape landscape = controller.getUi().stage.getLandscape();
        // With no landscape yet the line reads landscape=null, so it is always written.
        AppLog.info("TestRunner", "location=" + controller.getModel().getLocationModel().getResolvedId()
                + ", landscape=" + (landscape == null ? null : landscape.info.getId())
                + ", moment=" + controller.getModel().getMomentModel().moment);
    }
}
