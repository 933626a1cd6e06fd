package yo.lib.gl.ui.weather;

/**
 * The host model's picker of weather icons; it holds no state yet.
 */
public final class WeatherIconPicker {
}
