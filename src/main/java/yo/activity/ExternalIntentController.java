/*
 * Turns an external intent's location id extra into the place shown. The host's shared location
 * manager selects the place and applies it, then the main screen's app controller shows it live.
 */
package yo.activity;

import android.content.Intent;

import yo.host.AppHost;
import yo.lib.mp.model.location.LocationManager;

/**
 * Shows the place an external intent asks for.
 */
public class ExternalIntentController {
    private MainFragment fragment;

    public ExternalIntentController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void handle(Intent intent) {
        String id = intent.getStringExtra(ExternalIntents.EXTRA_LOCATION_ID);
        LocationManager manager = AppHost.getInstance().getModel().getLocationManager();
        manager.selectLocation(id);
        manager.apply();
        fragment.getAppController().onLocationSelected(true);
    }

    public void dispose() {
        // Cleared on dispose, so handle can't run after it.
        fragment = null;
    }
}
