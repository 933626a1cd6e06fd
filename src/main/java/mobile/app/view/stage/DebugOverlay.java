/*
 * On show(), writes the current landscape id and moment into one text line and becomes visible.
 * hide() only hides it and leaves the text as it was.
 */
package mobile.app.view.stage;

import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.display.text.TextField;
import yo.lib.gl.stage.YoStage;

/**
 * Debug facts over the stage: the landscape shown and the moment. Hidden until shown.
 */
public final class DebugOverlay extends UiContainer {
    private final YoStage yostage;
    private final TextField text = new TextField();

    public DebugOverlay(YoStage yostage) {
        this.yostage = yostage;
        addChild(text);
        setVisible(false);
    }

    public void show() {
        // With no landscape this reads "landscape=null".
        String landscape = yostage.getLandscape() == null ? null : yostage.getLandscape().info.getId();
        text.setText("landscape=" + landscape + ", moment=" + yostage.getStageModel().momentModel.moment);
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
