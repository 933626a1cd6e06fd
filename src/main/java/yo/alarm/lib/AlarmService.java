package yo.alarm.lib;

/**
 * The alarm service's settings: debug logging, and the listener that loads the app for an alarm.
 */
public final class AlarmService {
    public static boolean debug;
    /**
     * Null until set; one listener for the whole process.
     */
    public static AlarmListener listener;

    private AlarmService() {
    }
}
