package rs.lib.mp.task;

import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.thread.ThreadController;

/**
 * Runs work on another thread and finishes on the thread that started it. Either a subclass
 * fills {@link #doRun()} and may set {@link #result}, run on the background thread, or the task is
 * made with a thread and a builder: the builder's task is built and run on that thread.
 */
public class ThreadTask<T> extends Task {
    protected T result;
    private final ThreadController thread;
    private final TaskBuilder builder;
    /**
     * The thread doStart ran on; the finish and any cancel of this task are posted back to it.
     */
    private ThreadController home;
    /**
     * Null until the builder has run on the worker thread.
     */
    private Task task;

    public ThreadTask() {
        this(Platform.getBackgroundThread(), null);
    }

    public ThreadTask(ThreadController thread, TaskBuilder builder) {
        this.thread = thread;
        this.builder = builder;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    /**
     * A task that is not needed finishes at once without running.
     */
    protected boolean doNeed() {
        return true;
    }

    protected void doRun() {
    }

    @Override
    protected void doStart() {
        // Recorded before any work is posted, as the worker finishes by posting back to this
        // thread.
        home = Platform.getThreadController();
        home.checkThread();
        if (builder != null) {
            thread.post(this::runBuiltTask);
            return;
        }
        thread.post(() -> {
            RsError error = null;
            // A task cancelled before its turn, or not needed, still completes, with no error.
            if (!isCancelled() && doNeed()) {
                try {
                    doRun();
                } catch (RuntimeException e) {
                    error = new RsError(e, e.getMessage());
                }
            }
            // An effectively final copy, so the lambda posted home can take it.
            RsError runError = error;
            home.post(() -> complete(runError));
        });
    }

    private void runBuiltTask() {
        task = builder.build();
        task.onFinishSignal.add(e -> {
            // Read on the worker thread, before posting, so the home thread gets the state the
            // built task finished with.
            RsError error = task.getError();
            boolean cancelled = task.isCancelled();
            home.post(() -> {
                // A cancelled inner task cancels this one rather than finishing it.
                if (cancelled) {
                    cancel();
                } else {
                    complete(error);
                }
            });
        });
        task.start();
    }

    @Override
    protected void doCancel() {
        // Before the builder has run there is no built task to pass the cancel to.
        Task built = task;
        if (built != null) {
            // The built task runs on the worker thread, so its cancel is posted there.
            thread.post(built::cancel);
        }
    }

    private void complete(RsError error) {
        if (error != null) {
            errorFinish(error);
        } else {
            done();
        }
    }
}
