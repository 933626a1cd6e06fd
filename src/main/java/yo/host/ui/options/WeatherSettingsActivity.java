package yo.host.ui.options;

import yo.activity.PlainActivity;

/**
 * The weather settings screen, in its plainest form: the main screen opens it, and back returns.
 */
public class WeatherSettingsActivity extends PlainActivity {
    @Override
    protected String getScreenTitle() {
        // Returned as it stands, with no Localization call here.
        return "Weather";
    }
}
