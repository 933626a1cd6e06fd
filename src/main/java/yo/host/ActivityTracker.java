/*
 * As lifecycle callbacks on the Application, turns each activity's start and stop into
 * pushForeground and popForeground on the AppHost singleton, and resume and pause into the host's
 * resume and pause. Created, save-state and destroyed events are ignored.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the activities: a started one keeps the host in the foreground, a resumed one unpauses
 * it.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppHost.getInstance().pushForeground();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppHost.getInstance().resume();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AppHost.getInstance().pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The flag is false when the stop is part of a configuration change such as rotation.
        AppHost.getInstance().popForeground(!activity.isChangingConfigurations());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
