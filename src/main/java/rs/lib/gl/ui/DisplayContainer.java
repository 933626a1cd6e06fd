package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.ContainerOptions;
import rs.lib.mp.display.DisplayObject;

/**
 * Lines up its visible children left to right, the gap apart, top aligned. Without a width, or
 * with wrap, it takes the row's size; otherwise the row is aligned within its width.
 */
public class DisplayContainer extends UiContainer {
    private final ContainerOptions options;

    public DisplayContainer(ContainerOptions options) {
        this.options = options;
    }

    @Override
    public void addChild(DisplayObject child) {
        super.addChild(child);
        invalidate();
    }

    @Override
    protected void doLayout() {
        float x = 0;
        float rowHeight = 0;
        boolean first = true;
        for (DisplayObject child : getChildren()) {
            if (!child.isVisible()) continue;
            // Nested containers lay out first so that their sizes are current.
            if (child instanceof UiContainer) {
                ((UiContainer) child).apply();
            }
            // The gap goes only between visible children. Widths 20 and 30 with gap 4 end at x =
            // 54.
            if (!first) x += options.gap;
            first = false;
            child.setX(x);
            child.setY(0);
            x += child.getWidth();
            rowHeight = Math.max(rowHeight, child.getHeight());
        }
        // A NaN width means no width was set.
        if (options.wrap || Float.isNaN(getWidth())) {
            setSize(x, rowHeight);
            apply();
            return;
        }
        // align 1 centres, 2 goes to the end, and any other value stays at the start. Width 100
        // with a 54-wide row, centred, shifts by 23.
        float shift = options.align == 1 ? (getWidth() - x) / 2 : options.align == 2 ? getWidth() - x : 0;
        for (DisplayObject child : getChildren()) {
            child.setX(child.getX() + shift);
        }
    }
}
