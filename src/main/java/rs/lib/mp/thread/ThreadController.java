package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

import kotlin.jvm.functions.Function0;

/**
 * Runs actions on one looper thread. Posted actions wait in a queue that the thread drains in
 * order; {@link #flush()} drains it at once.
 */
public final class ThreadController {
    private final Handler handler;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean drainPosted;
    private boolean disposed;

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
    }

    public Handler getHandler() {
        return handler;
    }

    public boolean isThread() {
        return Looper.myLooper() == handler.getLooper();
    }

    public void checkThread() {
        if (!isThread()) {
            throw new IllegalStateException("Wrong thread: " + Thread.currentThread().getName()
                    + ", expected " + handler.getLooper().getThread().getName());
        }
    }

    public void assertThread() {
        checkThread();
    }

    public void check() {
        checkThread();
    }

    public void post(Runnable action) {
        synchronized (queue) {
            queue.add(action);
            if (drainPosted) {
                return;
            }
            drainPosted = true;
        }
        handler.post(this::flush);
    }

    public void post(Function0<?> action) {
        post((Runnable) action::invoke);
    }

    public void postDelayed(Runnable action, long delayMs) {
        handler.postDelayed(() -> post(action), delayMs);
    }

    /**
     * Runs the action now when called on this thread, otherwise posts it.
     */
    public void execute(Function0<?> action) {
        if (isThread()) {
            action.invoke();
        } else {
            post(action);
        }
    }

    /**
     * Runs every queued action now, on this thread.
     */
    public void flush() {
        checkThread();
        while (true) {
            Runnable next;
            synchronized (queue) {
                next = queue.poll();
                if (next == null) {
                    drainPosted = false;
                    return;
                }
            }
            next.run();
        }
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        disposed = true;
        synchronized (queue) {
            queue.clear();
        }
        handler.removeCallbacksAndMessages(null);
    }
}
