package yo.host.ui.weather;

import yo.activity.PlainActivity;

/**
 * The current weather's settings screen, in its plainest form: the main screen opens it, and back returns.
 */
public class CurrentWeatherSettingsActivity extends PlainActivity {
    @Override
    protected String getScreenTitle() {
        // Returned as it stands, with no Localization call here.
        return "Current weather";
    }
}
