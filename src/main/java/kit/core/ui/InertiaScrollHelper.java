package kit.core.ui;

import rs.lib.animator.Animator;
import rs.lib.mp.display.StageMotionEvent;
import rs.lib.mp.event.ConsumableArgs;
import rs.lib.mp.event.Signal;

/**
 * Keeps a horizontal drag going after the finger lifts: it measures the drag's speed and, once
 * started, steps onStep each frame with a shrinking delta until the motion dies out.
 */
public class InertiaScrollHelper {
    /**
     * Speed lost per millisecond, as a factor: about 0.2 of it is left after a second.
     */
    private static final double DECAY_PER_MS = 0.9984;
    /**
     * In pixels per millisecond. Below this, the motion counts as stopped.
     */
    private static final float MIN_SPEED = 0.02f;
    /**
     * A finger held still this long before lifting leaves no speed.
     */
    private static final long STILL_MS = 100;

    public final Signal<ConsumableArgs> onStep = new Signal<>();

    private float lastX;
    private long lastTime;
    private float speed;
    private long lastElapsed;

    public static class InertiaEvent extends ConsumableArgs {
        public final float delta;

        public InertiaEvent(float delta) {
            this.delta = delta;
        }
    }

    private final Animator animator = new Animator() {
        @Override
        protected void doStep(long elapsedMs) {
            // elapsedMs counts from the animator's start, so the frame's time is the difference
            // from the last step.
            long dt = elapsedMs - lastElapsed;
            lastElapsed = elapsedMs;
            // For example, 0.5 px/ms over a 16 ms frame moves 8 px, then speed drops to 0.5 ×
            // 0.9984^16, about 0.487.
            float delta = speed * dt;
            speed *= (float) Math.pow(DECAY_PER_MS, dt);
            if (delta != 0) {
                onStep.dispatch(new InertiaEvent(delta));
            }
            if (Math.abs(speed) < MIN_SPEED) {
                speed = 0;
                finish();
            }
        }
    };

    public void onTouchDown(StageMotionEvent e) {
        // A new touch stops any running inertia before measuring again.
        stop();
        speed = 0;
        lastX = e.getX();
        lastTime = e.time;
    }

    public void onTouchMove(StageMotionEvent e) {
        long dt = e.time - lastTime;
        float x = e.getX();
        // Events with the same time are skipped, avoiding a division by zero.
        if (dt > 0) {
            // Smoothed as 80% new sample and 20% previous speed. For example, 10 px in 5 ms from
            // speed 1 gives 0.8×2 + 0.2×1 = 1.8 px/ms.
            speed = 0.8f * (x - lastX) / dt + 0.2f * speed;
            lastX = x;
            lastTime = e.time;
        }
    }

    public void onTouchUp(StageMotionEvent e) {
        // Only the speed is cleared. Motion waits for startInertia.
        if (e.time - lastTime > STILL_MS) {
            speed = 0;
        }
    }

    public void onTouchCancel(StageMotionEvent e) {
        speed = 0;
        stop();
    }

    public void startInertia() {
        // A fling slower than MIN_SPEED starts nothing.
        if (Math.abs(speed) < MIN_SPEED) return;
        // Reset so the first frame's dt counts from this start.
        lastElapsed = 0;
        animator.start();
    }

    public void stop() {
        animator.cancel();
    }

    public void dispose() {
        stop();
        // Listeners are dropped too, so the helper is not reused after this.
        onStep.removeAll();
    }
}
