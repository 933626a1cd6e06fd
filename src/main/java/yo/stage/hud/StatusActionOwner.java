package yo.stage.hud;

/**
 * Runs a status line's action later, through StatusActionCallback.
 */
public interface StatusActionOwner {
    /**
     * Takes no arguments; the owner holds what the action needs.
     */
    void run();
}
