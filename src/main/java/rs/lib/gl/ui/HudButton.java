/*
 * A touchable button that lays out an optional icon and a text label in a row inside its padding,
 * then sizes itself and its skin to fit. Setters store a value and invalidate, so the row is
 * rebuilt in doLayout. Touches go through doMotion, which tracks the press, moves focus and passes
 * the pressed state to the skin. A HudReadConflict, when set, triggers a new layout on each
 * change, so the skin background follows the conflict line.
 */
package rs.lib.gl.ui;

import android.view.MotionEvent;

import rs.lib.gl.layout.HudReadConflict;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.text.TextField;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * A HUD button: an optional icon, then its label, over its skin. A touch that goes down and up
 * on it dispatches onClick. Its background shows below the HUD read conflict line.
 */
public class HudButton extends UiContainer {
    public final Signal<Event> onClick = new Signal<>();
    /**
     * Half the padding.
     */
    public boolean compact;

    private final DefaultSkin skin = new DefaultSkin();
    private final TextField label = new TextField();
    private Quad icon;
    private float iconWidth = Float.NaN;
    private float iconHeight = Float.NaN;
    private float gap = 4;
    private float minWidth;
    private float padding = 8;
    private String colorStyle;
    private boolean focusable = true;
    private boolean focused;
    private boolean pressed;
    private HudReadConflict hudReadConflict;
    /**
     * Kept as one instance so the same listener can be removed from the old conflict and in
     * doDispose.
     */
    private final EventListener<Event> onConflictChange = e -> invalidate();

    public HudButton() {
        setInteractive(true);
    }

    @Override
    protected void doInit() {
        // The skin is added first so it sits beneath the label and any icon.
        addChild(skin);
        addChild(label);
    }

    public DefaultSkin getDefaultSkin() {
        return skin;
    }

    public TextField getLabel() {
        return label;
    }

    public TextField getTextField() {
        return label;
    }

    public void setText(String text) {
        label.setText(text);
        invalidate();
    }

    public void setIcon(Quad icon) {
        if (this.icon != null) {
            removeChild(this.icon);
        }
        this.icon = icon;
        addChild(icon);
        invalidate();
    }

    public void setIconWidth(float width) {
        iconWidth = width;
        invalidate();
    }

    public void setIconHeight(float height) {
        iconHeight = height;
        invalidate();
    }

    /**
     * "alpha" draws the icon and label at the theme's alpha.
     */
    public void setColorStyle(String colorStyle) {
        this.colorStyle = colorStyle;
        invalidate();
    }

    public void setGap(float gap) {
        this.gap = gap;
        invalidate();
    }

    public void setMinWidth(float minWidth) {
        this.minWidth = minWidth;
        invalidate();
    }

    public void setPadding(float padding) {
        this.padding = padding;
        invalidate();
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
        // Turning focus off also drops any current focus, and setFocused then keeps it false.
        if (!focusable) {
            focused = false;
        }
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focusable && focused;
    }

    public void setHudReadConflict(HudReadConflict conflict) {
        if (hudReadConflict != null) {
            hudReadConflict.onChange.remove(onConflictChange);
        }
        hudReadConflict = conflict;
        conflict.onChange.add(onConflictChange);
        invalidate();
    }

    @Override
    protected void doLayout() {
        // Example with padding 8, not compact, a 24x24 icon, gap 4 and a label 50 wide and 16
        // high: the icon goes at (8, 8), the label at x 36 and y 8 + (24 - 16) / 2 = 12, and the
        // size is max(minWidth, 94) by 40.
        float p = compact ? padding / 2 : padding;
        float x = p;
        float contentHeight = label.getHeight();
        if (icon != null) {
            icon.setSize(Float.isNaN(iconWidth) ? icon.getWidth() : iconWidth, Float.isNaN(iconHeight) ? icon.getHeight() : iconHeight);
            icon.setX(x);
            icon.setY(p);
            // The gap is only left when the label has text.
            x += icon.getWidth() + (label.getText().isEmpty() ? 0 : gap);
            contentHeight = Math.max(contentHeight, icon.getHeight());
        }
        label.setX(x);
        label.setY(p + (contentHeight - label.getHeight()) / 2);
        x += label.getWidth();
        float w = Math.max(minWidth, x + p);
        float h = contentHeight + 2 * p;
        setSize(w, h);
        skin.setSize(w, h);
        if (getStage() != null && "alpha".equals(colorStyle)) {
            float alpha = getStage().getTheme().getFloat("alpha");
            label.setAlpha(alpha);
            if (icon != null) icon.setAlpha(alpha);
        }
        boolean belowConflict = false;
        if (hudReadConflict != null && hudReadConflict.getConflictY() >= 0) {
            // The button's bottom edge, taken to stage coordinates, is compared with the line. A
            // conflict y of -1 leaves the background hidden unless highlighted or pressed.
            belowConflict = localToGlobal(new Point(0, h)).y > hudReadConflict.getConflictY();
        }
        skin.setBackgroundVisible(belowConflict);
        // Lays the skin out at once with the new size and background flag.
        skin.apply();
    }

    @Override
    protected void doMotion(rs.lib.mp.display.MotionEvent e) {
        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            pressed = true;
            focused = focusable;
        } else if (action == MotionEvent.ACTION_UP && pressed) {
            pressed = false;
            // A click needs the press to start on this button and the release to fall inside its
            // 0..width and 0..height box. A cancel, or a release outside the box, only clears the
            // press.
            if (e.getX() >= 0 && e.getY() >= 0 && e.getX() < getWidth() && e.getY() < getHeight()) {
                onClick.dispatch(new Event("click"));
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressed = false;
        }
        skin.setPressed(pressed);
        // Every motion event is consumed, whether or not it clicks.
        e.consumed = true;
    }

    @Override
    protected void doDispose() {
        if (hudReadConflict != null) {
            hudReadConflict.onChange.remove(onConflictChange);
        }
    }
}
