/*
 * Turns an Animator into a tick signal that runs only while play and enabled are both true. Each
 * setter calls validate, which starts or cancels the animator only when that combined state
 * changes. Each step sets deltaMs before dispatching, so handlers can read it.
 */
package kit.lib.time;

import rs.lib.animator.Animator;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Ticks once a frame while it plays and is enabled; deltaMs is the time since the previous tick.
 */
public class Ticker {
    public final Signal<Event> onTick = new Signal<>();
    public long deltaMs;
    private boolean play;
    private boolean enabled = true;
    private long lastElapsed;

    private final Animator animator = new Animator() {
        @Override
        protected void doStep(long elapsedMs) {
            deltaMs = elapsedMs - lastElapsed;
            lastElapsed = elapsedMs;
            onTick.dispatch(new Event("tick"));
        }
    };

    public void setPlay(boolean play) {
        this.play = play;
        validate();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        validate();
    }

    private void validate() {
        boolean run = play && enabled;
        if (run == animator.isRunning()) return;
        if (run) {
            // Resetting here makes the first tick's deltaMs equal the elapsed time of that step,
            // not a gap left from an earlier run.
            lastElapsed = 0;
            animator.start();
        } else {
            animator.cancel();
        }
    }

    public void dispose() {
        animator.cancel();
        onTick.removeAll();
    }
}
