package mobile.data.weather.api.current;

/**
 * Weather the user reported: value is one of WeatherConditions' values. last is the latest
 * report.
 */
public final class ReportedWeather {
    /**
     * One shared instance; value stays null until something reports.
     */
    public static final ReportedWeather last = new ReportedWeather();
    public String value;
}
