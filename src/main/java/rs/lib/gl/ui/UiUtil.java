package rs.lib.gl.ui;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;

/**
 * Widget helpers.
 */
public final class UiUtil {
    private UiUtil() {
    }

    /**
     * Shows the child by adding it to the container at the index (or last), hides it by removing
     * it.
     */
    public static void setChildVisible(Container container, DisplayObject child, boolean visible, int index) {
        // A child already in the right state is left as it is.
        boolean present = child.parent == container;
        if (visible && !present) {
            // The index is clamped to 0..size, so -1 adds the child first and a large index adds
            // it last.
            container.addChildAt(child, Math.max(0, Math.min(index, container.getChildren().size())));
        } else if (!visible && present) {
            container.removeChild(child);
        }
    }
}
