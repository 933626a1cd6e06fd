package lib.ui.animation.view;

import android.view.View;
import android.widget.Button;

/**
 * Fades a button out, then takes it out of the layout.
 */
public final class ButtonAnimator {
    private final Button button;

    public ButtonAnimator(Button button) {
        this.button = button;
    }

    public void hide() {
        // Fades over 200 ms.
        button.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            button.setVisibility(View.GONE);
            // Opaque again so the button shows when made visible later.
            button.setAlpha(1f);
        });
    }
}
