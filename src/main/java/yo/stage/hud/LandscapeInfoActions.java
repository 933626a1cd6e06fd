package yo.stage.hud;

import yo.host.AppHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

/**
 * What is done with a landscape later, on the main thread.
 */
public final class LandscapeInfoActions {
    private LandscapeInfoActions() {
    }

    /**
     * Makes the landscape the one of the place the main screen shows.
     */
    public static void run(LandscapeInfo info) {
        LocationManager manager = AppHost.getInstance().getModel().getLocationManager();
        // The selected id is resolved first, so the landscape goes to the location it resolves to.
        GeoLocationInfo location = LocationInfoCollection.get(manager.resolveId(manager.getSelectedId()));
        location.setLandscapeId(info.getId());
        // Committed once, after the landscape id is set.
        location.commit();
    }
}
