package yo.stage.hud;

import rs.lib.gl.ui.HudButton;
import rs.lib.gl.ui.UiContainer;

/**
 * The stage screen's heads-up display: the controls over the landscape. The focus goes to its
 * focus target when a focused control goes away.
 */
public class Hud extends UiContainer {
    /**
     * Null until setFocusTarget; the main stage screen sets its menu button here.
     */
    private HudButton focusTarget;

    public HudButton getFocusTarget() {
        return focusTarget;
    }

    public void setFocusTarget(HudButton target) {
        focusTarget = target;
    }
}
