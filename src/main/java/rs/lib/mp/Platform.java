package rs.lib.mp;

import android.os.HandlerThread;
import android.os.Looper;

import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.time.TimeUtil;

/**
 * The threads the library runs on: the main thread and one background thread.
 */
public final class Platform {
    /**
     * One shared instance for the whole process; get() and getInstance() both return it.
     */
    private static final Platform instance = new Platform();
    private static ThreadController mainThread;
    private static ThreadController backgroundThread;
    private long lastUserInteractionTime;

    private Platform() {
    }

    public static Platform get() {
        return instance;
    }

    public static Platform getInstance() {
        return instance;
    }

    /**
     * Created on first use, under the class lock, so every caller gets the same controller for the
     * main looper.
     */
    public static synchronized ThreadController getThreadController() {
        if (mainThread == null) {
            mainThread = new ThreadController(Looper.getMainLooper());
        }
        return mainThread;
    }

    /**
     * The thread is started before getLooper() is called, because a HandlerThread gives no looper
     * until it runs. Only one background thread is ever made.
     */
    public static synchronized ThreadController getBackgroundThread() {
        if (backgroundThread == null) {
            HandlerThread thread = new HandlerThread("background");
            thread.start();
            backgroundThread = new ThreadController(thread.getLooper());
        }
        return backgroundThread;
    }

    /**
     * Throws unless the app context is set up.
     */
    public static void ensureInitialized() {
        if (kit.android.AppContext.instance == null) {
            throw new IllegalStateException("AppContext is not initialized");
        }
    }

    /**
     * Formats a number the same way on every device, with a '.' as the decimal point.
     */
    public static String formatNumber(double value, String format) {
        // Locale.US keeps '.' as the decimal point whatever the device's locale is.
        return String.format(java.util.Locale.US, format, value);
    }

    public void post(kotlin.jvm.functions.Function0<?> action) {
        getThreadController().post(action);
    }

    /**
     * Runs the actions queued for the main thread now.
     */
    public void flush() {
        getThreadController().flush();
    }

    public void onUserInteraction() {
        lastUserInteractionTime = TimeUtil.now();
    }
}
