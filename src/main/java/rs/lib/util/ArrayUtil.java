package rs.lib.util;

import java.util.Arrays;

public final class ArrayUtil {

    /**
     * The items as "[a, b]" for logs; "null" for no array.
     */
    public static String toString(Object[] items) {
        // A nested array prints as its identity, not its items.
        return Arrays.toString(items);
    }
}
