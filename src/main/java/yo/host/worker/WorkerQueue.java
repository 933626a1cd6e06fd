package yo.host.worker;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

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

    /**
     * Null until bind is called.
     */
    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Runs what it is given on the main thread.
     */
    public static Executor mainExecutor() {
        // Each call makes a new Handler; tasks posted to the main looper run in the order posted.
        return new Handler(Looper.getMainLooper())::post;
    }
}
