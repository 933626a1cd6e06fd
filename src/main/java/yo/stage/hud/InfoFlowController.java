package yo.stage.hud;

/**
 * The HUD's flow of weather facts. It looks again when the display mode changes.
 */
public class InfoFlowController {
    /**
     * Called when the display mode changes.
     */
    public void onDisplayModeChange() {
    }
}
