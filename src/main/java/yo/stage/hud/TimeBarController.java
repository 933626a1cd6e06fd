package yo.stage.hud;

import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.display.Quad;

/**
 * The HUD's time bar: its container and its view, whose cursor fades while the inspector's
 * folder moves.
 */
public class TimeBarController {
    public final UiContainer container = new UiContainer();
    public final TimeBar view = new TimeBar();

    public static final class TimeBar extends UiContainer {
        /**
         * One cursor per bar, made with it and never replaced.
         */
        private final Cursor cursor = new Cursor();

        public Cursor getCursor() {
            return cursor;
        }
    }

    public static final class Cursor extends Quad {
        /**
         * 0 shows the cursor, 1 hides it.
         */
        public void setAlphaPhase(float phase) {
            // Phase 0 gives alpha 1, 0.5 gives 0.5, 1 gives 0; values outside 0 to 1 are not
            // clamped here.
            setAlpha(1 - phase);
        }
    }
}
