package yo.host.ui.location.properties;

import yo.activity.PlainActivity;

/**
 * A location's properties screen, in its plainest form: the main screen opens it, and back returns.
 */
public class LocationPropertiesActivity extends PlainActivity {
    @Override
    protected String getScreenTitle() {
        // Returned as it stands, with no Localization call here.
        return "Location properties";
    }
}
