package yo.lib.model.location.moment;

import mobile.domain.model.app.weather.Weather;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.time.Moment;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.Location;

/**
 * A location at a moment, and the day it falls on. Changes collect in a MomentModelDelta until
 * apply(), which tells onChange with a DeltaEvent carrying it.
 */
public final class MomentModel {
    public final Location location;
    public final Moment moment = new Moment();
    public final MomentAstro astro = new MomentAstro(this);
    public final MomentDay day;
    /**
     * The location's current weather.
     */
    public final Weather weather;
    public final EventDispatcher<Event> onChange = new EventDispatcher<>();
    /**
     * Where the weather comes from: the weather provider, as loaded.
     */
    public final WeatherController weatherController = new WeatherController();
    private MomentModelDelta delta;

    public MomentModel(Location location) {
        this.location = location;
        // Holds the snapshot object present at construction.
        weather = location.data.weather.snapshot;
        day = new MomentDay(this);
        // With no location info yet, the moment keeps its previous zone.
        updateTimeZone();
        // Only marks the change; listeners hear it at the next apply().
        location.onChange.add(e -> {
            updateTimeZone();
            requestDelta().all = true;
        });
        moment.onChange.add(e -> requestDelta().moment = true);
        day.setEnabled(true);
    }

    private void updateTimeZone() {
        GeoLocationInfo info = location.getInfo();
        if (info != null) {
            moment.setTimeZone(info.getTimeZoneOffset());
        }
    }

    public Moment getMoment() {
        return moment;
    }

    /**
     * What moves the moment: this model, which applies each move at once.
     */
    public MomentModel getMomentController() {
        return this;
    }

    public void setInstantLocalTimeMs(long local) {
        moment.setLocalTime(local);
        apply();
    }

    /**
     * goLive() applies at once, so no move to now is ever still to come.
     */
    public boolean isLiveTransitionPending() {
        return false;
    }

    /**
     * Back to now.
     */
    public void goLive() {
        moment.setNow();
        apply();
    }

    public final class WeatherController {
        public Weather getProviderWeather() {
            return weather;
        }
    }

    /**
     * One delta collects every mark until apply() hands it out.
     */
    public MomentModelDelta requestDelta() {
        if (delta == null) {
            delta = new MomentModelDelta();
        }
        return delta;
    }

    public void apply() {
        // Applied before the delta is taken, so any mark their changes set goes out with this
        // event.
        moment.apply();
        day.apply();
        MomentModelDelta d = delta;
        // No event when nothing was marked.
        if (d == null) {
            return;
        }
        // Cleared before the dispatch, so what a listener marks goes into a new delta for the next
        // apply.
        delta = null;
        onChange.dispatch(new DeltaEvent(Event.create(), d));
    }
}
