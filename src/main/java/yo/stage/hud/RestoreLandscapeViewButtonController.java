package yo.stage.hud;

/**
 * The HUD's button that brings a panned or zoomed landscape back. It looks again when the display mode changes.
 */
public class RestoreLandscapeViewButtonController {
    /**
     * The body is empty: a mode change leaves this button unchanged.
     */
    public void onDisplayModeChange() {
    }
}
