/*
 * Sizes itself to its single content object, laying that content out first when it is a
 * UiContainer so the copied width and height are current.
 */
package rs.lib.gl.ui;

import rs.lib.mp.display.DisplayObject;

/**
 * Holds one content object and takes its size.
 */
public class LayoutContainer extends UiContainer {
    private final DisplayObject content;

    public LayoutContainer(DisplayObject content) {
        this.content = content;
        addChild(content);
    }

    @Override
    protected void doLayout() {
        if (content instanceof UiContainer) {
            ((UiContainer) content).apply();
        }
        setSize(content.getWidth(), content.getHeight());
        apply();
    }
}
