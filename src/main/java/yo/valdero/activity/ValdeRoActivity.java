package yo.valdero.activity;

import yo.activity.PlainActivity;

/**
 * The photo landscape editor screen, in its plainest form: the main screen opens it, and back returns.
 */
public class ValdeRoActivity extends PlainActivity {
    @Override
    protected String getScreenTitle() {
        return "Photo landscape";
    }
}
