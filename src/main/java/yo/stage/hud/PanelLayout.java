package yo.stage.hud;

import rs.lib.gl.ui.UiContainer;

/**
 * The layout of the stage screen's panels.
 */
public class PanelLayout extends UiContainer {
}
