package mobile.domain.model.app.weather;

/**
 * The forecast weather from a time until the next interval's time.
 */
public final class ForecastInterval {
    /**
     * Linked after construction; null ends the chain.
     */
    public ForecastInterval next;
    private final long time;
    private final Weather weather;

    public ForecastInterval(long time, Weather weather) {
        this.time = time;
        this.weather = weather;
    }

    /**
     * GMT start.
     */
    public long getTime() {
        return time;
    }

    public Weather getWeather() {
        return weather;
    }
}
