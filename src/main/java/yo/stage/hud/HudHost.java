package yo.stage.hud;

import mobile.app.App;
import rs.lib.gl.ui.HudButton;

/**
 * What hosts the HUD's controls: the app, and the slot the menu button stands in.
 */
public interface HudHost {
    /**
     * An icon's size, in dp.
     */
    float iconSize = 24;

    /**
     * An interface field is a constant: 24 dp for every host.
     */
    App getApp();

    Slot getMenuButtonSlot();

    final class Slot {
        public final HudButton button = new HudButton();
        /**
         * Stays 0 until set.
         */
        public float width;
    }
}
