package yo.alarm.lib;

import rs.lib.mp.Runnable;

/**
 * Told when an alarm arrives; the app must be loaded before the callback runs.
 */
public interface AlarmListener {
    /**
     * callback must run only once the app is loaded.
     */
    void onAlarm(Runnable callback);
}
