package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;

import kotlin.jvm.functions.Function0;

/**
 * Runs actions on one looper thread, or on a render thread. Posted actions wait in a queue that
 * the thread drains in order; {@link #flush()} drains it at once.
 */
public final class ThreadController {
    private final Handler handler;
    private final RenderThread renderThread;
    /**
     * Read by isThread() from any thread, so volatile; null for a render thread until
     * attachThread() is called.
     */
    private volatile Thread thread;
    /**
     * Guarded by itself: any thread adds, the controller's thread polls.
     */
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean disposed;

    public ThreadController(Looper looper) {
        handler = new Handler(looper);
        renderThread = null;
        thread = looper.getThread();
    }

    /**
     * A thread without a looper, such as the GL thread: it drains the queue with flush() once a
     * frame, and posting asks it for a frame. It is the thread that last called attachThread().
     */
    public ThreadController(RenderThread renderThread) {
        handler = null;
        this.renderThread = renderThread;
    }

    public void attachThread() {
        thread = Thread.currentThread();
    }

    public RenderThread getRenderThread() {
        return renderThread;
    }

    public RenderThread getRenderer() {
        return renderThread;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Always false for a render thread before attachThread() has run.
     */
    public boolean isThread() {
        return Thread.currentThread() == thread;
    }

    public void checkThread() {
        if (!isThread()) {
            throw new IllegalStateException("Wrong thread: " + Thread.currentThread().getName()
                    + ", expected " + (thread == null ? null : thread.getName()));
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
            // Queued before the wake-up is asked for, so the flush it brings finds the action.
            queue.add(action);
        }
        if (handler != null) {
            // One flush is posted per action; a flush that finds the queue already drained returns
            // at once.
            handler.post(this::flush);
        } else {
            // A render thread has no looper; it drains the queue in the frame asked for here.
            renderThread.requestRender();
        }
    }

    public void post(Function0<?> action) {
        post((Runnable) action::invoke);
    }

    /**
     * post(), under the names the main screen calls its GL thread by.
     */
    public void queueEvent(Runnable action) {
        post(action);
    }

    public void runLater(Function0<?> action) {
        post(action);
    }

    public void postDelayed(Runnable action, long delayMs) {
        // Only for a looper thread: handler is null on a render thread. When the delay ends the
        // action joins the queue like any other post.
        handler.postDelayed(() -> post(action), delayMs);
    }

    public void execute(Runnable action) {
        execute(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Runs the action now when called on this thread, otherwise posts it.
     */
    public void execute(Function0<?> action) {
        if (isThread()) {
            // Runs ahead of anything still waiting in the queue.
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
            // Each action runs outside the lock, so it may post more; those run in this same
            // flush.
            synchronized (queue) {
                next = queue.poll();
                if (next == null) {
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
        if (handler != null) {
            // Drops every pending handler post, delayed ones included.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Same as dispose(); pending actions are always dropped.
     */
    public void dispose(boolean clear) {
        dispose();
    }
}
