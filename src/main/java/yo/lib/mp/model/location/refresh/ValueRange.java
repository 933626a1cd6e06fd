/*
 * Keeps the lowest and highest non-NaN values seen, together with the time each was seen, and can
 * move both times by one offset. Both points are mutable TimedValue objects changed in place.
 */
package yo.lib.mp.model.location.refresh;

import rs.lib.mp.time.TimeUtil;
import rs.lib.mp.time.TimedValue;

public final class ValueRange {
    public TimedValue max;
    public TimedValue min;

    /**
     * Comparisons are strict, so a tie keeps the earlier time. extend(t1, 5) makes min and max
     * (t1, 5) as two objects, extend(t2, 3) moves min to (t2, 3), and extend(t3, 5) leaves max at
     * t1.
     */
    public final void extend(long date, float value) {
        if (Float.isNaN(value)) {
            return;
        }
        TimedValue minValue = min;
        if (minValue != null) {
            if (value < minValue.value) {
                minValue.time = date;
                minValue.value = value;
            }
        } else {
            // New points are separate objects, so only the constructor or a direct field
            // assignment can make min and max share one.
            min = new TimedValue(date, value);
        }
        TimedValue maxValue = max;
        if (maxValue != null) {
            if (value > maxValue.value) {
                maxValue.time = date;
                maxValue.value = value;
            }
        } else {
            max = new TimedValue(date, value);
        }
    }

    /**
     * Each time goes through TimeUtil.shift with the same value, and null points are skipped.
     */
    public final void shiftTimes(float value) {
        TimedValue minValue = min;
        if (minValue != null) {
            minValue.time = TimeUtil.shift(minValue.time, value);
        }
        TimedValue maxValue = max;
        // The max point is shifted unless it is the min point itself, which is shifted already
        if (maxValue != minValue) {
            TimedValue maxToShift = max;
            if (maxToShift != null) {
                maxToShift.time = TimeUtil.shift(maxToShift.time, value);
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();
        result.append("min...\n");
        result.append(min);
        result.append("\n");
        result.append("max....\n");
        result.append(max);
        return result.toString();
    }

    public ValueRange(TimedValue min, TimedValue max) {
        this.min = min;
        this.max = max;
    }
}
