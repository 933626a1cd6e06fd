package rs.lib.animator;

import java.util.ArrayList;

/**
 * Something that changes over time, frame by frame. The renderer steps every running animator
 * once a frame with the frame's time; an animator counts its time from the first frame after
 * start().
 */
public abstract class Animator {
    /**
     * Shared across threads: changed only under its lock and copied before stepping.
     */
    private static final ArrayList<Animator> running = new ArrayList<>();

    public interface Listener {
        void onAnimationStart(Animator animator);

        void onAnimationRepeat(Animator animator);

        void onAnimationEnd(Animator animator);

        void onAnimationCancel(Animator animator);
    }

    private final ArrayList<Listener> listeners = new ArrayList<>();
    private long startTime = -1;
    private boolean isRunning;

    /**
     * Steps the running animators to the time in milliseconds.
     */
    public static void stepAll(long now) {
        ArrayList<Animator> current;
        synchronized (running) {
            // Stepping a copy lets doStep() start or finish animators while the loop runs.
            current = new ArrayList<>(running);
        }
        for (Animator animator : current) {
            // An animator finished earlier in the same pass is skipped.
            if (animator.isRunning) {
                if (animator.startTime < 0) {
                    // Time 0 is the first frame seen, not the start() call, so a gap before the
                    // first frame is not skipped over.
                    animator.startTime = now;
                }
                animator.doStep(now - animator.startTime);
            }
        }
    }

    /**
     * Advances to the time since the first frame after start().
     */
    protected abstract void doStep(long elapsedMs);

    protected void doStart() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Starts from the beginning, also when running.
     */
    public void start() {
        // Resetting the start time restarts a running animator at its next frame without adding it
        // to the list twice.
        startTime = -1;
        doStart();
        // onAnimationStart is heard only when the animator was not already running.
        if (isRunning) return;
        isRunning = true;
        synchronized (running) {
            running.add(this);
        }
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationStart(this);
    }

    public void cancel() {
        if (!isRunning) return;
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationCancel(this);
        // Cancel listeners hear first, then the end listeners through finish().
        finish();
    }

    /**
     * Jumps to the end.
     */
    public void end() {
        if (!isRunning) return;
        // Half of Long.MAX_VALUE is past any real duration yet stays clear of overflow if a
        // subclass adds to it.
        doStep(Long.MAX_VALUE / 2);
        // A subclass that finished itself in that step is not finished twice.
        if (isRunning) {
            finish();
        }
    }

    protected void finish() {
        isRunning = false;
        synchronized (running) {
            running.remove(this);
        }
        for (Listener l : new ArrayList<>(listeners)) l.onAnimationEnd(this);
    }
}
