/*
 * Static helpers over direction codes 1 to 4: opposite swaps 1 with 2 and 3 with 4, and sign gives
 * -1 for 1 and 3 and 1 for everything else.
 */
package rs.lib.mp;

public final class Direction {
    public static final Direction instance = new Direction();

    private Direction() {
    }

    public static final int opposite(int direction) {
        if (direction == 1) {
            return 2;
        }
        if (direction == 2) {
            return 1;
        }
        if (direction == 3) {
            return 4;
        }
        // Any code outside 1 to 4 has no opposite and yields 0.
        return direction == 4 ? 3 : 0;
    }

    public static final int sign(int direction) {
        if (direction == 1 || direction == 3) {
            return -1;
        }
        return 1;
    }
}
