package rs.lib.mp.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * The time a location is shown at: live (now) or a chosen time, read in the location's time
 * zone. Changes collect until apply(), which tells onChange once.
 */
public final class Moment {
    public final EventDispatcher<Event> onChange = new EventDispatcher<>();
    /**
     * The chosen GMT time; 0 means live.
     */
    private long gmt;
    /**
     * Offset from GMT in hours; may be fractional, 5.5 for 5:30.
     */
    private float timeZone;
    /**
     * Set by every change, cleared by apply().
     */
    private boolean invalid;

    /**
     * The local time of the moment.
     */
    public long getTime() {
        // A live moment reads the clock on each call, so two calls can differ.
        return TimeUtil.toLocal(gmt == 0 ? TimeUtil.now() : gmt, timeZone);
    }

    public long getLocalTimeMs() {
        return getTime();
    }

    public boolean isLive() {
        return gmt == 0;
    }

    public void setLocalTime(long local) {
        // Kept as GMT, so a later time zone change keeps the instant and moves the local time.
        gmt = TimeUtil.toGmt(local, timeZone);
        invalidate();
    }

    /**
     * The local day (any local time in it) at the moment's time of day.
     */
    public void setLocalDay(long localDay) {
        long day = 24 * 3600000L;
        // Example: a localDay anywhere in day 3 and a current time of 13:30 give 13:30 of day 3.
        setLocalTime(Math.floorDiv(localDay, day) * day + Math.floorMod(getTime(), day));
    }

    public void setNow() {
        gmt = 0;
        invalidate();
    }

    public float getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(float timeZone) {
        // The same zone does not invalidate, so apply() will not dispatch for it.
        if (this.timeZone == timeZone) {
            return;
        }
        this.timeZone = timeZone;
        invalidate();
    }

    public void invalidate() {
        invalid = true;
    }

    /**
     * Invalidations made while onChange runs are dropped.
     */
    public void apply() {
        if (!invalid) {
            return;
        }
        onChange.dispatch(Event.create());
        invalid = false;
    }

    @Override
    public String toString() {
        return "local=" + TimeUtil.formatTime(getTime()) + ", timeZone=" + timeZone + (isLive() ? ", live" : "");
    }
}
