package app.engine.weather.model.state.wind;

import app.res.weather.measure.Measurement;

/**
 * The wind: its speed and gusts in metres per second, and the direction it blows from in degrees.
 */
public final class WindState {
    /**
     * All three start at NaN, meaning unknown, until a value is set.
     */
    public final Measurement speed = new Measurement();
    public final Measurement gust = new Measurement();
    public final Measurement direction = new Measurement();
}
