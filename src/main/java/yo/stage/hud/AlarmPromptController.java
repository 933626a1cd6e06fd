package yo.stage.hud;

/**
 * The HUD's prompt about the next alarm.
 */
public class AlarmPromptController {
}
