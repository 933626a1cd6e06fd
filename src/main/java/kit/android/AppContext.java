/*
 * Holds the application context and the main-thread controller for the whole process. init() must
 * run first: each accessor method (getInstance, getApp, getDefault, getCore, instance(), the
 * Companion's methods) goes through getInstance() and throws IllegalStateException until then. A
 * later init() replaces the instance. All four ThreadController fields refer to the one controller
 * taken from Platform at construction.
 */
package kit.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import rs.lib.mp.Platform;
import rs.lib.mp.thread.ThreadController;

/**
 * The application context and its main thread, set up once by {@link #init(Context)}.
 */
public final class AppContext {
    public static AppContext instance;
    public static final Companion Companion = new Companion();
    /**
     * Both names refer to the same Companion object.
     */
    public static final Companion companion = Companion;

    /**
     * Set when a resource of the app could not be loaded; the UI shows it.
     */
    public static String resourceError;
    public static boolean rslibLoadError;

    private final Context context;
    public final ThreadController mainThread;
    public final ThreadController threadController;
    public final ThreadController thread;
    public final ThreadController dispatcher;

    private AppContext(Context context) {
        // The given context is used as it is when getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mainThread = Platform.getThreadController();
        threadController = mainThread;
        thread = mainThread;
        dispatcher = mainThread;
    }

    public static AppContext init(Context context) {
        instance = new AppContext(context);
        return instance;
    }

    public static AppContext getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AppContext.init() not called");
        }
        return instance;
    }

    public static AppContext getApp() {
        return getInstance();
    }

    public static AppContext getDefault() {
        return getInstance();
    }

    public static AppContext getCore() {
        return getInstance();
    }

    public static AppContext instance() {
        return getInstance();
    }

    public AppContext get() {
        return this;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return context;
    }

    public Handler getHandler() {
        return mainThread.getHandler();
    }

    public SharedPreferences getAppPreferences() {
        // Opens the private file named "<package>_preferences", which is the name Android uses for
        // default shared preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static final class Companion {
        public AppContext getInstance() {
            return AppContext.getInstance();
        }

        public AppContext get() {
            return AppContext.getInstance();
        }
    }
}
