package yo.stage.hud;

/**
 * Runs a menu's action later, through MenuActionCallback.
 */
public interface MenuActionOwner {
    /**
     * Takes no arguments; the owner holds what the action needs.
     */
    void run();
}
