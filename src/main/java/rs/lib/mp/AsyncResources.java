package rs.lib.mp;

import rs.lib.mp.task.Task;

/**
 * What a screen needs before it can show: loaded once its load task has finished. The load task
 * is started on the first wait.
 */
public class AsyncResources {
    private final Task loadTask;

    public AsyncResources(Task loadTask) {
        this.loadTask = loadTask;
    }

    public boolean isLoaded() {
        return loadTask.isFinished();
    }

    /**
     * Runs callback now when loaded, else once the load task finishes.
     */
    public void whenReady(Runnable callback) {
        if (isLoaded()) {
            callback.run();
            return;
        }
        // The callback is added before the task starts, so a task that finishes at once still
        // calls back. Each wait adds its own callback.
        loadTask.onFinishSignal.addOnce(e -> callback.run());
        // Later waits do not start the task again.
        if (!loadTask.isStarted()) {
            loadTask.start();
        }
    }
}
