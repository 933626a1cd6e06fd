/*
 * Builds the inner task only when this task starts, inside a job posted to the given thread, then
 * starts it and mirrors its cancel, error or success onto this task. A cancel before the job runs
 * leaves the factory uncalled, and a cancel after passes on to the inner task.
 */
package rs.lib.mp.task;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.thread.ThreadController;

/**
 * A task made when it starts, on a thread: it finishes as the task made does.
 */
public class LazyTask extends Task {
    private final ThreadController thread;
    private final Function0<Task> factory;
    private Task task;

    public LazyTask(ThreadController thread, Function0<Task> factory) {
        this.thread = thread;
        this.factory = factory;
    }

    @Override
    protected void doStart() {
        thread.post(() -> {
            if (!isRunning()) return;
            task = factory.invoke();
            // Registered before start so that an inner task that finishes synchronously inside
            // start is still seen.
            task.onFinishSignal.addOnce(e -> {
                if (task.isCancelled()) {
                    cancel();
                } else if (task.getError() != null) {
                    errorFinish(task.getError());
                } else {
                    done();
                }
            });
            task.start();
        });
    }

    @Override
    protected void doCancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
