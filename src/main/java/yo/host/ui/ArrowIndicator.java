package yo.host.ui;

import rs.lib.mp.display.Quad;

/**
 * An arrow that points at a control: direction 0 right, 1 down, 2 left, 3 up.
 */
public class ArrowIndicator extends Quad {
    public void setDirection(int direction) {
        // A quarter turn per step, e.g. direction 1 gives π/2 ≈ 1.571 and 2 gives π. Direction 4
        // comes back to where 0 points.
        setRotation((float) (direction * Math.PI / 2));
    }
}
