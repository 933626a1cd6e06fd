package yo.stage.hud;

import rs.lib.gl.ui.HudButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The HUD's header: the name of the place shown. A tap on it asks to select another place
 * (onSelectionChange).
 */
public class HeaderController {
    public final Signal<Event> onSelectionChange = new Signal<>();
    private final HudButton label = new HudButton();

    public HeaderController() {
        // Both are set before init(); keep them ahead of it.
        label.name = "yo-transparent-button";
        label.supportsRtl = true;
        label.init();
        // The click event is passed on unchanged to selection listeners.
        label.onClick.add(e -> onSelectionChange.dispatch(e));
    }

    public HudButton getLabel() {
        return label;
    }

    /**
     * Itself: the container that tells of the selection.
     */
    public HeaderController getContainer() {
        // Returns this controller, not a view.
        return this;
    }

    public void setText(String text) {
        label.setText(text);
    }
}
