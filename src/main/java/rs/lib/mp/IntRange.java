/*
 * Mutable pair of int bounds with value equality; setRange stores both as given, with no check of
 * order.
 */
package rs.lib.mp;

public final class IntRange {
    private int end;
    private int start;

    public IntRange(int start, int end) {
        setRange(start, end);
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getStart() {
        return this.start;
    }

    public final void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof IntRange)) {
            return false;
        }
        IntRange intRange = (IntRange) obj;
        return this.start == intRange.start && this.end == intRange.end;
    }

    @Override
    public int hashCode() {
        // Combines the bounds as 31 * start + end, e.g. (2, 5) hashes to 67; large values wrap
        // around as int arithmetic does.
        return (this.start * 31) + this.end;
    }

    @Override
    public String toString() {
        return "start=" + this.start + ", end=" + this.end;
    }
}
