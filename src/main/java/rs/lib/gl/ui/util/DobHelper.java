package rs.lib.gl.ui.util;

import rs.lib.mp.display.DisplayObject;

/**
 * Display object helpers.
 */
public final class DobHelper {
    private DobHelper() {
    }

    /**
     * True when child is the container itself or lies anywhere below it.
     */
    public static boolean contains(DisplayObject container, DisplayObject child) {
        // Walks up the parent links, so an object contains itself.
        for (DisplayObject o = child; o != null; o = o.parent) {
            if (o == container) return true;
        }
        return false;
    }

    public static void setColorTransform(DisplayObject dob, float[] transform) {
        dob.setColorTransform(transform);
    }
}
