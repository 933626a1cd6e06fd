package yo.lib.mp.model.location.refresh;

import lib.weather.WeatherCache;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * A location's current weather and forecast, loaded through the weather cache.
 */
public final class LocationWeather {
    public final WeatherRefresh weather = new WeatherRefresh();
    public final Forecast forecast = new Forecast();
    /**
     * The current weather, under the name the HUD reads it by.
     */
    public final WeatherRefresh current = weather;
    /**
     * Tells as each answer comes: the location's own onChange.
     */
    public final EventDispatcher<Event> onChange;
    private final Location location;

    public LocationWeather(Location location) {
        this.location = location;
        onChange = location.onChange;
    }

    private void updatePrecipitation() {
        weather.precipitation.type = weather.snapshot.conditions.condition.precipitation;
        weather.precipitation.chance = forecast.getPrecipitationChance(TimeUtil.now());
    }

    /**
     * Asks for both; the location tells onChange as each answer comes.
     */
    public void load(LocationManager manager) {
        load(manager, false);
    }

    /**
     * Downloads both again, even when fresh.
     */
    public void reload(LocationManager manager) {
        load(manager, true);
    }

    private void load(LocationManager manager, boolean force) {
        // The id at request time; an answer checks it against the id shown when the answer comes.
        String id = location.getId();
        WeatherRecord.Callback onCurrent = record -> {
            // An answer for a location no longer shown is dropped, so a late answer cannot
            // overwrite the new place's weather.
            if (id.equals(location.getId())) {
                weather.setRecord(record);
                // The precipitation needs the current conditions and the forecast chance, so it is
                // recomputed after either answer, in whichever order they come. Until a forecast
                // is read, the chance is NaN.
                updatePrecipitation();
                location.onChange.dispatch(Event.create());
            }
        };
        WeatherRecord.Callback onForecast = record -> {
            if (id.equals(location.getId())) {
                forecast.setRecord(record);
                updatePrecipitation();
                location.onChange.dispatch(Event.create());
            }
        };
        WeatherCache cache = WeatherManager.getCache();
        // force downloads even fresh records; otherwise loadRecord is used.
        if (force) {
            cache.downloadRecord(manager.createRequest(id, "current"), onCurrent);
            cache.downloadRecord(manager.createRequest(id, "forecast"), onForecast);
        } else {
            cache.loadRecord(manager.createRequest(id, "current"), onCurrent);
            cache.loadRecord(manager.createRequest(id, "forecast"), onForecast);
        }
    }
}
