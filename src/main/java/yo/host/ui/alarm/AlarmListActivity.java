package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;

import yo.activity.PlainActivity;

/**
 * The alarm clock's list of alarms, in its plainest form: the overflow menu opens it, and back
 * returns.
 */
public class AlarmListActivity extends PlainActivity {
    /**
     * A helper, so callers need not build the intent.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected String getScreenTitle() {
        // The toolbar title, as given here.
        return "Alarm Clock";
    }
}
