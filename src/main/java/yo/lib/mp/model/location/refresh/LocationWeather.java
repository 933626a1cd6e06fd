package yo.lib.mp.model.location.refresh;

import rs.lib.mp.event.Event;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.weather.WeatherManager;

/**
 * A location's current weather and forecast, loaded through the weather cache.
 */
public final class LocationWeather {
    public final WeatherRefresh weather = new WeatherRefresh();
    public final Forecast forecast = new Forecast();
    private final Location location;

    public LocationWeather(Location location) {
        this.location = location;
    }

    /**
     * Asks for both; the location tells onChange as each answer comes.
     */
    public void load(LocationManager manager) {
        String id = location.getId();
        WeatherManager.getCache().loadRecord(manager.createRequest(id, "current"), record -> {
            if (id.equals(location.getId())) {
                weather.setRecord(record);
                location.onChange.dispatch(Event.create());
            }
        });
        WeatherManager.getCache().loadRecord(manager.createRequest(id, "forecast"), record -> {
            if (id.equals(location.getId())) {
                forecast.setRecord(record);
                location.onChange.dispatch(Event.create());
            }
        });
    }
}
