package yo.stage.hud;

/**
 * The HUD's indicator of the time shown. It looks again when the display mode changes.
 */
public class TimeIndicatorController {
    /**
     * The body is empty: a mode change leaves the indicator unchanged.
     */
    public void onDisplayModeChange() {
    }
}
