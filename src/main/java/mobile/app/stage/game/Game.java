package mobile.app.stage.game;

import rs.lib.gl.ui.UiContainer;

/**
 * A game played over the stage screen.
 */
public class Game extends UiContainer {
}
