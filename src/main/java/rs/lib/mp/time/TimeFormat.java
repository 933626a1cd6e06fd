package rs.lib.mp.time;

/**
 * Text forms of time parts.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Two digits at least, as in a date: 3 gives "03".
     */
    public static String formatNumber(int value) {
        // Negative numbers get no padding: -3 gives "-3".
        return value < 10 && value >= 0 ? "0" + value : Integer.toString(value);
    }
}
