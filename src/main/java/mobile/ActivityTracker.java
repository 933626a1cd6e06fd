package mobile;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps the activity a screen runs in, without keeping it alive.
 */
public class ActivityTracker {
    /**
     * Starts empty, so getActivity gives null before attach and after the activity is collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
