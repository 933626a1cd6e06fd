package mobile.app.model;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.LocationModel;

/**
 * The main screen's model: the place it shows and that place's moment, whose weather the HUD
 * reads (its weather model).
 */
public final class AppModel {
    private final LocationModel locationModel;

    public AppModel(LocationModel locationModel) {
        this.locationModel = locationModel;
    }

    public LocationModel getLocationModel() {
        return locationModel;
    }

    public MomentModel getMomentModel() {
        // The moment belongs to the location model.
        return locationModel.momentModel;
    }

    public void dispose() {
        // The location model it was given is disposed with it.
        locationModel.dispose();
    }
}
