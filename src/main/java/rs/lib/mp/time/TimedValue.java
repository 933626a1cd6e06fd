/*
 * A mutable time-and-float pair; toString prints the time in UTC, or "undefined" when it is 0.
 */
package rs.lib.mp.time;

/**
 * A value seen at a time.
 */
public final class TimedValue {
    public long time;
    public float value;

    public TimedValue(long time, float value) {
        this.time = time;
        this.value = value;
    }

    @Override
    public String toString() {
        return "time=" + TimeUtil.formatTime(time) + ", value=" + value;
    }
}
