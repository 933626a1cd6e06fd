package rs.lib.mp;

import lib.core.AppLog;

/**
 * Marks where timed work begins, in the trace log.
 */
public final class Profiler {
    private Profiler() {
    }

    public static void begin(String name) {
        // nanoTime has an arbitrary origin, so these milliseconds compare only within one process.
        AppLog.trace("profile " + name + " at " + System.nanoTime() / 1000000 + " ms");
    }
}
