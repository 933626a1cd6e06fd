package rs.lib.util;

public final class TextUtils {
    private TextUtils() {
    }

    /**
     * Hides a secret for the log: its first four characters and its length are left.
     */
    public static String mask(String text) {
        if (text == null) {
            return "null";
        }
        // Texts of four characters or fewer stay whole: "abc" gives "abc...(3)".
        return text.substring(0, Math.min(4, text.length())) + "...(" + text.length() + ")";
    }
}
