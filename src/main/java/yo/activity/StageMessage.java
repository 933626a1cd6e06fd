/*
 * A text label on a UiContainer that start() places on the stage screen; an Animator then keeps it
 * opaque for SHOWN_MS, fades it over FADE_MS, and removes and disposes it.
 */
package yo.activity;

import rs.lib.animator.Animator;
import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.display.text.TextField;
import yo.stage.hud.StageScreen;

/**
 * A message at the top of the stage screen: start() shows it for three seconds, then it fades
 * and goes.
 */
public class StageMessage extends UiContainer {
    private static final long SHOWN_MS = 3000;
    private static final long FADE_MS = 500;
    private final StageScreen screen;
    private final TextField text = new TextField();

    public StageMessage(StageScreen screen, String message) {
        this.screen = screen;
        // A null message shows as an empty label.
        text.setText(message == null ? "" : message);
        addChild(text);
    }

    public void start() {
        // Centred by the text's measured width; the top sits a quarter of the way down, so a
        // screen 1000 high gives y 250.
        setX((screen.getWidth() - text.getWidth()) / 2);
        setY(screen.getHeight() / 4);
        new Animator() {
            @Override
            protected void doStep(long elapsedMs) {
                if (elapsedMs < SHOWN_MS) return;
                // t runs from 0 to 1 over the fade: at 3250 ms, t is 0.5 and alpha 0.5.
                float t = Math.min(1, (elapsedMs - SHOWN_MS) / (float) FADE_MS);
                setAlpha(1 - t);
                if (t == 1) {
                    finish();
                    if (parent != null) {
                        parent.removeChild(StageMessage.this);
                    }
                    dispose();
                }
            }
        }.start();
    }
}
