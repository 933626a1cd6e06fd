package yo.lib.mp.model.location;

import rs.lib.mp.astro.MoonCalculator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import yo.lib.mp.model.location.refresh.LocationWeather;

/**
 * The location a screen shows, by id ("#home" follows the home location), with its weather.
 * onChange tells of a new location and of new weather.
 */
public final class Location {
    public final EventDispatcher<Event> onChange = new EventDispatcher<>();
    public final LocationWeather data = new LocationWeather(this);
    private final MoonCalculator moonCalculator = new MoonCalculator();
    private final LocationManager manager;
    private String id;

    public Location(LocationManager manager) {
        this.manager = manager;
    }

    public String getId() {
        return id;
    }

    /**
     * Shows the location and loads its weather, once its info is known.
     */
    public void select(String id) {
        // The id must not be null. Selecting the shown id again tells no one and loads nothing.
        if (id.equals(this.id)) {
            return;
        }
        this.id = id;
        // Listeners hear of the new id before any weather answer for it can arrive.
        onChange.dispatch(Event.create());
        // With no info known yet, no weather is asked for.
        if (getInfo() != null) {
            data.load(manager);
        }
    }

    /**
     * A request for this location's weather ("current" or "forecast").
     */
    public yo.lib.mp.model.weather.WeatherRequest createRequest(String requestId) {
        return manager.createRequest(id, requestId);
    }

    public GeoLocationInfo getInfo() {
        // "#home" is resolved by the manager before the lookup; with no id selected there is no
        // info.
        return id == null ? null : LocationInfoCollection.find(manager.resolveLocationId(id));
    }

    public String getSeasonIdOverride() {
        GeoLocationInfo info = getInfo();
        return info != null ? info.getSeasonId() : null;
    }

    public MoonCalculator getMoonCalculator() {
        return moonCalculator;
    }
}
