package yo.stage.hud;

/**
 * The HUD's status line.
 */
public class StatusController {
}
