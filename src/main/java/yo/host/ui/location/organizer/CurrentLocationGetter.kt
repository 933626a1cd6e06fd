package yo.host.ui.location.organizer

import yo.host.AppHost
import yo.lib.mp.model.location.LocationManager

/**
 * Looks up the host model's location manager on every call instead of caching it.
 */
internal object CurrentLocationGetter : () -> LocationManager {
    override fun invoke(): LocationManager {
        return AppHost.getInstance().getModel().getLocationManager();
    }
}
