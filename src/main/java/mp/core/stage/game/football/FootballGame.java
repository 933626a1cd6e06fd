package mp.core.stage.game.football;

import mobile.app.stage.game.Game;
import mp.core.AppController;

/**
 * Stand-in for the football game played over the landscape, a game engine that isn't rebuilt
 * here: it is added over the stage screen and shows nothing.
 */
public class FootballGame extends Game {
    /**
     * The controller is not kept, and the game adds no children of its own.
     */
    public FootballGame(AppController controller) {
    }
}
