package yo.activity;

import yo.host.AppHost;

/**
 * Reads the licence again from the billing controller each time the main screen starts, so a
 * purchase made meanwhile shows at once.
 */
public class BillingWatcher {
    private boolean started;

    public BillingWatcher(MainFragment fragment) {
    }

    public void start() {
        started = true;
        AppHost.getInstance().getModel().getSettings().refresh();
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public void dispose() {
        stop();
    }
}
