package yo.alarm;

/**
 * The alarm clock's controller, made once the app has loaded.
 */
public final class AlarmController {
}
