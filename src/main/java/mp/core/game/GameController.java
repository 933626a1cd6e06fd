package mp.core.game;

import mobile.app.App;
import mobile.app.stage.game.Game;

/**
 * The game played over the stage screen, one at a time; on the GL thread.
 */
public class GameController {
    private final App app;
    private Game game;

    public GameController(App app) {
        this.app = app;
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        // Setting the same game again does nothing, so it is not removed and re-added.
        if (this.game == game) return;
        if (this.game != null) {
            // Only one game shows: the old one goes before the new one is added, and null just
            // removes it.
            app.view.stageScreen.removeGame();
        }
        this.game = game;
        if (game != null) {
            app.view.stageScreen.addGame(game);
        }
    }
}
