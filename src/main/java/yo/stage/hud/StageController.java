package yo.stage.hud;

/**
 * Work a controller runs later, through ControllerCallback.
 */
public interface StageController {
    /**
     * Takes no arguments; the controller holds what the work needs.
     */
    void run();
}
