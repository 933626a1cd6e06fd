package yo.host.worker;

import android.content.SharedPreferences;

/**
 * Where the workers keep their state between runs.
 */
public final class WorkerQueue {
    private static SharedPreferences prefs;

    private WorkerQueue() {
    }

    public static void bind(SharedPreferences preferences) {
        prefs = preferences;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }
}
