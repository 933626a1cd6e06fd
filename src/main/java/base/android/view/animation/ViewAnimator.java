package base.android.view.animation;

import android.view.View;

import kit.app.live.LiveValue;

/**
 * Fades a view in; onFinish is set to true when the fade ends.
 */
public class ViewAnimator {
    public final LiveValue<Boolean> onFinish = new LiveValue<>(false);
    private final View view;
    /**
     * In milliseconds.
     */
    private long duration = 300L;

    public ViewAnimator(View view) {
        this.view = view;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void start() {
        // The fade starts from fully transparent, so each start replays the whole fade even on a
        // visible view.
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).withEndAction(() -> onFinish.setValue(true)).start();
    }
}
