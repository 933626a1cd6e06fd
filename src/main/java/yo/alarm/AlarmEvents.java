package yo.alarm;

import rs.lib.mp.event.Signal;
import yo.alarm.lib.model.Alarm;

/**
 * Tells the screens when an alarm starts ringing, and whether they are in the background.
 */
public final class AlarmEvents {
    public final Signal<Alarm> onAlarmStarted = new Signal<>();
    /**
     * Starts true: screens count as in the background until told otherwise.
     */
    public boolean isBackground = true;
}
