package mobile.fx.ui.anim;

import android.view.View;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Fades a view out; onFinishSignal tells when it is transparent.
 */
public class FadeOutAnimation {
    public final Signal<Event> onFinishSignal = new Signal<>();
    private final View view;

    public FadeOutAnimation(View view) {
        this.view = view;
    }

    public void start() {
        // Fades from the current alpha over 300 ms. The signal fires from the end action, which
        // does not run on cancel.
        view.animate().alpha(0).setDuration(300).withEndAction(() -> onFinishSignal.dispatch(Event.create()));
    }
}
