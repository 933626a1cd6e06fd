/*
 * Turns a boolean into the text "true" or "false".
 */
package rs.lib.util;

public final class BooleanUtils {
    private BooleanUtils() {
    }

    public static String toStringValue(boolean value) {
        return value ? "true" : "false";
    }
}
