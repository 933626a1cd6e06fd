package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.alarm.lib.AlarmListener;

/**
 * Sets the alarms up again after a boot, an update or a time change: the app is loaded first,
 * through the listener the host sets.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    public static AlarmListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            // Without a listener, the broadcast is dropped.
            return;
        }
        // goAsync keeps the broadcast pending until the listener calls result.finish.
        PendingResult result = goAsync();
        listener.onAlarm(result::finish);
    }

    /**
     * The main screen's start does for the alarms what a boot does. The alarm clock keeps no
     * alarms in this build (its list is a plain screen), so none is set up again.
     */
    public static void initialize(Context context) {
    }
}
