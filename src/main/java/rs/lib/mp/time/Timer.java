package rs.lib.mp.time;

import android.os.Handler;
import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Dispatches {@link #onTick} every delay milliseconds on the thread that starts it (the main thread
 * for a thread without a looper, such as the GL thread), repeatCount times, or until stopped when
 * repeatCount is 0.
 */
public class Timer {
    public final Signal<Event> onTick = new Signal<>();
    /**
     * Milliseconds; setDelay can change it while the timer runs.
     */
    private long delay;
    private final int repeatCount;
    /**
     * Ticks since start; the last repeat and reset() set it back to 0, stop() keeps it, so a
     * restart counts on.
     */
    private int count;
    private Handler handler;
    private boolean running;
    private final Runnable tick = this::tick;

    public Timer(long delay) {
        this(delay, 0);
    }

    public Timer(int delay, int repeatCount) {
        this((long) delay, repeatCount);
    }

    public Timer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * A running timer takes the new delay from its next tick on.
     */
    public void setDelay(long delay) {
        this.delay = delay;
        if (running) {
            // Drops the pending tick; the next one waits the full new delay from now.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, delay);
        }
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // Made on each start, so a restart may move the ticks to another thread.
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        handler.postDelayed(tick, delay);
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Stops the timer and counts its ticks from zero again.
     */
    public void reset() {
        stop();
        count = 0;
    }

    private void tick() {
        if (!running) {
            return;
        }
        count++;
        // Example: repeatCount 3 dispatches three ticks, then the timer stops on its own.
        if (repeatCount != 0 && count >= repeatCount) {
            running = false;
            count = 0;
        } else {
            // Posted before dispatch, so a listener's stop() can still remove it.
            handler.postDelayed(tick, delay);
        }
        // Dispatched last, so on the final tick listeners already see isRunning() false.
        onTick.dispatch(new Event("tick"));
    }
}
