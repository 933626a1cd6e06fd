package yo.lib.mp.model.location;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.ObjectEvent;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.refresh.LocationWeather;

/**
 * The place a screen shows: the manager's selected location, its moment and its weather.
 * onChange tells, with an ObjectEvent carrying a LocationDelta, of the manager's changes, of a
 * switch to another place (a delta with all) and of new weather (a delta with the location's id
 * only).
 */
public final class LocationModel {
    public final Signal<Event> onChange = new Signal<>();
    public final Location location;
    public final MomentModel momentModel;
    public final Moment moment;
    public final LocationWeather weather;
    private final LocationManager manager;
    private final EventListener<Event> onManagerChange;
    private final EventListener<Event> onLocationChange;

    public LocationModel(LocationManager manager) {
        this.manager = manager;
        location = new Location(manager);
        // Selected before the listeners below are added, so this first select reaches none of
        // them.
        location.select(manager.getSelectedId());
        momentModel = new MomentModel(location);
        moment = momentModel.moment;
        weather = location.data;
        onManagerChange = e -> {
            // The id shown before the manager's change, compared after the new select.
            String shown = location.getId();
            // A switch makes the location dispatch first, so listeners get the id-only delta, then
            // the manager's event, then the all delta.
            location.select(manager.getSelectedId());
            onChange.dispatch(e);
            if (!location.getId().equals(shown)) {
                // another place: all that the screen shows of it changes
                LocationDelta delta = new LocationDelta();
                delta.all = true;
                onChange.dispatch(new ObjectEvent(Event.changeType(), delta));
            }
        };
        // Every location change, a new id or a weather answer, becomes a delta carrying the
        // location's id only.
        onLocationChange = e -> onChange.dispatch(new ObjectEvent(Event.changeType(), new LocationDelta(location.getId())));
        manager.changeDispatcher.add(onManagerChange);
        location.onChange.add(onLocationChange);
    }

    public LocationManager getManager() {
        return manager;
    }

    public Location getLocation() {
        return location;
    }

    public LocationWeather getWeather() {
        return weather;
    }

    public GeoLocationInfo getInfo() {
        return location.getInfo();
    }

    public String getResolvedId() {
        return manager.resolveId(location.getId());
    }

    /**
     * Whether the place is where the device is.
     */
    public boolean isGeoLocation() {
        // Only "#home" can be the device's place, and only with geolocation enabled and a
        // geolocation id known.
        return "#home".equals(location.getId()) && manager.isGeoLocationEnabled() && manager.getGeoLocationId() != null;
    }

    /**
     * Makes the landscape the place's own.
     */
    public void selectLandscape(String landscapeId) {
        // The place's info must be known here.
        GeoLocationInfo info = getInfo();
        info.setLandscapeId(landscapeId);
        info.commit();
    }

    /**
     * Downloads the place's weather again, fresh or not.
     */
    public void reloadWeather() {
        location.data.reload(manager);
    }

    public void dispose() {
        // Both listeners come off; until then, the manager and the location keep this model
        // reachable and keep calling it.
        manager.changeDispatcher.remove(onManagerChange);
        location.onChange.remove(onLocationChange);
    }
}
