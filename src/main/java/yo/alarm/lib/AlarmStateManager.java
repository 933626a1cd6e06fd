package yo.alarm.lib;

/**
 * The alarm states' settings: the listener that loads the app for an alarm, debug logging, and the
 * logger that reports alarm events.
 */
public final class AlarmStateManager {
    public static AlarmListener listener;
    public static boolean debug;
    /**
     * Null until set; all three are process-wide.
     */
    public static Logger logger;

    private AlarmStateManager() {
    }

    public interface Logger {
        /**
         * The category, action and label of one alarm event.
         */
        void log(String category, String action, String label);
    }
}
