package yo.stage.hud;

/**
 * Runs an action that takes a flag later, through FlagActionCallback.
 */
public interface FlagActionOwner {
    /**
     * Gets the flag only when the action finally runs.
     */
    void run(boolean flag);
}
