/*
 * Draws a button background as one quad sized to the skin. Each state setter only records its flag
 * and invalidates, and doLayout applies all flags together. The quad shows while any one of them
 * is set.
 */
package rs.lib.gl.ui;

import rs.lib.mp.display.Quad;
import rs.lib.mp.ui.style.Theme;

/**
 * A button's background: the theme's background colour where it is shown, the highlight colour
 * while highlighted, a little darker while pressed.
 */
public class DefaultSkin extends UiContainer {
    private final Quad background = new Quad();
    private boolean highlighted;
    private boolean pressed;
    private boolean backgroundVisible;

    public DefaultSkin() {
        addChild(background);
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void startHighlight() {
        highlighted = true;
        invalidate();
    }

    public void stopHighlight() {
        highlighted = false;
        invalidate();
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        invalidate();
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
        invalidate();
    }

    @Override
    protected void doLayout() {
        background.setSize(getWidth(), getHeight());
        background.setVisible(backgroundVisible || highlighted || pressed);
        // Size and visibility are set even off stage. Colour and alpha need the stage theme, so
        // doStageAdded invalidates to fill them in once on a stage.
        if (getStage() == null) return;
        Theme theme = getStage().getTheme();
        background.setColor(theme.getInt(highlighted ? "highlightColor" : "backgroundColor"));
        float alpha = theme.getFloat("backgroundAlpha");
        // Pressed raises the theme alpha by half, capped at 1: 0.6 gives 0.9, and 0.8 gives 1.
        background.setAlpha(pressed ? Math.min(1, alpha * 1.5f) : alpha);
    }

    @Override
    protected void doStageAdded() {
        invalidate();
    }
}
