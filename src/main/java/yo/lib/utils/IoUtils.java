package yo.lib.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /**
     * Closes the stream, ignoring a failure to close.
     */
    public static void closeSilently(Closeable stream) {
        // A null stream is allowed and does nothing.
        if (stream == null) return;
        try {
            // Only IOException is swallowed; runtime exceptions still reach the caller.
            stream.close();
        } catch (IOException ignored) {
        }
    }
}
