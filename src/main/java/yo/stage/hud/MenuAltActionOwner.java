package yo.stage.hud;

/**
 * Runs a menu's other action later, through MenuAltActionCallback.
 */
public interface MenuAltActionOwner {
    /**
     * Takes no arguments; the owner holds what the action needs.
     */
    void run();
}
