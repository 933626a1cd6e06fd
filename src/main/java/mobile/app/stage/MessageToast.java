package mobile.app.stage;

import rs.lib.animator.Animator;
import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.display.text.FontStyle;
import rs.lib.mp.display.text.TextField;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.stage.hud.StageScreen;

/**
 * A line of text that plays once over a stage screen: it appears centred on (startX, startY),
 * floats in its direction by distance times its height, and fades out over the last quarter of
 * its duration. onFadeOut tells that the fade begins, onFinish that it is gone.
 */
public class MessageToast extends UiContainer {
    public static final int DIR_UP = -1;

    public final Signal<Event> onFadeOut = new Signal<>();
    public final Signal<Event> onFinish = new Signal<>();
    public final Label textField = new Label();
    public float startX;
    public float startY;
    public int direction = DIR_UP;
    public float speed = 1;
    public float distance = 1;
    public long duration = 3000;
    public int textColor = 0xffffff;
    public float textAlpha = 1;
    private final StageScreen screen;

    /**
     * The toast's text; a maximum width scales a longer line down.
     */
    public static final class Label extends TextField {
        private float maxWidth = Float.NaN;

        public void setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            fit();
        }

        @Override
        public void setText(String text) {
            super.setText(text);
            fit();
        }

        private void fit() {
            // NaN means no limit. The scale drops below 1 only for a wider line: width 200 with
            // max 150 gives 0.75 on both axes, so proportions keep.
            float scale = !Float.isNaN(maxWidth) && getWidth() > maxWidth ? maxWidth / getWidth() : 1;
            setScaleX(scale);
            setScaleY(scale);
        }
    }

    public MessageToast(FontStyle fontStyle, StageScreen screen) {
        this.screen = screen;
        textField.setFontStyle(fontStyle);
        addChild(textField);
    }

    public void play() {
        textField.setColor(textColor);
        // Sizes include the label's fit scale, so a shrunk line is centred by its shown size.
        float width = textField.getWidth() * textField.getScaleX();
        float height = textField.getHeight() * textField.getScaleY();
        // Travel in pixels: DIR_UP (-1) with distance 1, height 40 and speed 1 moves the toast 40
        // up.
        float rise = direction * distance * height * speed;
        setX(startX - width / 2);
        setY(startY - height / 2);
        setAlpha(textAlpha);
        screen.addChild(this);
        new Animator() {
            private boolean fading;

            @Override
            protected void doStep(long elapsedMs) {
                // Clamped to 1, so late frames land exactly on the end position and the t == 1
                // check can fire.
                float t = Math.min(1, elapsedMs / (float) duration);
                setY(startY - height / 2 + rise * t);
                if (t > 0.75f) {
                    // onFadeOut fires once, on the first frame past three quarters.
                    if (!fading) {
                        fading = true;
                        onFadeOut.dispatch(Event.create());
                    }
                    // Alpha falls linearly over the last quarter: at t = 0.875 it is textAlpha *
                    // 0.5, and at 1 it is 0.
                    setAlpha(textAlpha * (1 - t) * 4);
                }
                if (t == 1) {
                    // The animator stops before the toast leaves the screen; onFinish is
                    // dispatched after the removal.
                    finish();
                    screen.removeChild(MessageToast.this);
                    onFinish.dispatch(Event.create());
                    // This is the toast's dispose(), since the anonymous Animator declares none.
                    dispose();
                }
            }
        }.start();
    }
}
