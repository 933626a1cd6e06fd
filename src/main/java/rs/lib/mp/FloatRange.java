/*
 * Mutable float interval that gives its midpoint and a random value between its bounds; a NaN end
 * becomes start, and equality and hashing use both bounds.
 */
package rs.lib.mp;

import kotlin.random.Random;

public final class FloatRange {
    private float end;
    private float start;

    public FloatRange(float start, float end) {
        setRange(start, end);
    }

    public final float getCenter() {
        float start = this.start;
        // The midpoint is start plus half the span, e.g. start 2, end 6 gives 2 + 4 / 2 = 4.
        return start + ((this.end - start) / 2);
    }

    public final float getEnd() {
        return this.end;
    }

    public final float getStart() {
        return this.start;
    }

    public final float getRandomValue() {
        float start = this.start;
        // nextFloat is in [0, 1), so with start 1, end 5 results lie in [1, 5), and with start 5,
        // end 1 the span is -4 and results lie in (1, 5].
        return start + (Random.Default.nextFloat() * (this.end - start));
    }

    public final void setRange(float start, float end) {
        this.start = start;
        // A NaN end collapses the range to a single value
        if (Float.isNaN(end)) {
            this.end = start;
        } else {
            this.end = end;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof FloatRange)) {
            return false;
        }
        FloatRange floatRange = (FloatRange) obj;
        // Bounds are compared with ==, so 0.0 and -0.0 count as equal here.
        return this.start == floatRange.start && this.end == floatRange.end;
    }

    @Override
    public int hashCode() {
        return (Float.valueOf(this.start).hashCode() * 31) + Float.valueOf(this.end).hashCode();
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
