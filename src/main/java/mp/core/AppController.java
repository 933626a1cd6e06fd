package mp.core;

import mobile.app.App;
import mp.core.game.GameController;

/**
 * The controller of a screen that shows a stage: its app, and the game played over the stage.
 */
public interface AppController {
    App getApp();

    /**
     * The game controller puts a game over the stage or removes it.
     */
    GameController getGameController();
}
