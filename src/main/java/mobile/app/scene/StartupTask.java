package mobile.app.scene;

import lib.core.AppLog;
import yo.activity.MainFragment;
import yo.host.AppHost;

/**
 * What runs once the main screen is ready: it logs how long the start took.
 */
public class StartupTask {
    private final MainFragment fragment;

    public StartupTask(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void run() {
        // The time runs from AppHost.startTimeMillis to this call, and the location is the id
        // resolved by then.
        AppLog.info("StartupTask", "ready, ms=" + (System.currentTimeMillis() - AppHost.startTimeMillis)
                + ", location=" + fragment.getModel().getLocationModel().getResolvedId());
    }

    public void dispose() {
    }
}
