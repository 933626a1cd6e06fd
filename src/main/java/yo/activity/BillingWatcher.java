package yo.activity;

import yo.host.AppHost;

/**
 * Reads the licence again from the billing controller each time the main screen starts, so a
 * purchase made meanwhile shows at once; between a stop and the next start there is nothing to
 * watch.
 */
public class BillingWatcher {
    public BillingWatcher(MainFragment fragment) {
    }

    public void start() {
        // Refreshing on every start, not once at construction, lets a licence bought while the
        // screen was stopped show.
        AppHost.getInstance().getModel().getSettings().refresh();
    }

    public void stop() {
    }

    public void dispose() {
    }
}
