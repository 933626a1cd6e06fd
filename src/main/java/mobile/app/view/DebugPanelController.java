/*
 * In debug builds only, shows the current moment as a line at the stage screen's bottom and
 * refreshes it on each stage model change. start() adds the line and the listener and draws once;
 * dispose() removes the listener.
 */
package mobile.app.view;

import mobile.app.App;
import rs.lib.mp.DebugFlags;
import rs.lib.mp.display.text.TextField;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;

/**
 * In debug builds, a line at the stage screen's bottom with the moment shown.
 */
public class DebugPanelController {
    private final App app;
    private final TextField line = new TextField();
    private final EventListener<DeltaEvent> onStageModelChange = e -> update();

    public DebugPanelController(App app) {
        this.app = app;
    }

    public void start() {
        if (!DebugFlags.isDebug) return;
        app.view.stageScreen.addChild(line);
        app.view.stage.getStageModel().onChange.add(onStageModelChange);
        update();
    }

    private void update() {
        line.setText(String.valueOf(app.view.stage.getStageModel().momentModel.moment));
        // Runs after setText so that the height used is the new text's height.
        line.setY(app.view.stageScreen.getHeight() - line.getHeight());
    }

    public void dispose() {
        if (!DebugFlags.isDebug) return;
        app.view.stage.getStageModel().onChange.remove(onStageModelChange);
    }
}
