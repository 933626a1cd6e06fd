package yo.stage.hud;

/**
 * The HUD's button that opens the weather report. It looks again when the display mode changes.
 */
public class ReportWeatherButton {
    /**
     * The body is empty: a mode change leaves this button unchanged.
     */
    public void onDisplayModeChange() {
    }
}
