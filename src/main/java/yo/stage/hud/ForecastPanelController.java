package yo.stage.hud;

import rs.lib.gl.ui.UiContainer;

/**
 * The HUD's forecast panel.
 */
public class ForecastPanelController {
    /**
     * Final, made with the controller, never replaced.
     */
    public final UiContainer view = new UiContainer();
}
