package yo.radar;

import yo.activity.PlainActivity;

/**
 * The radar map screen, in its plainest form: the main screen opens it, and back returns.
 */
public class RadarActivity extends PlainActivity {
    @Override
    protected String getScreenTitle() {
        // This fixed text is the screen's title.
        return "Radar";
    }
}
