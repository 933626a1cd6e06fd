/*
 * Keeps a list of unfinished tasks and listens to each one's finish signal; when a finish empties
 * the list, that task's event is passed on through onFinishSignal.
 */
package rs.lib.mp.task;

import java.util.ArrayList;

import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;

/**
 * Watches running tasks; isFinished while none is left, and onFinishSignal tells when the last
 * one finished.
 */
public final class WorkWatcher {
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    private final ArrayList<Task> tasks = new ArrayList<>();
    private final EventListener<TaskEvent> taskFinished = this::onTaskFinished;
    private boolean watcher;

    public void setWatcher(boolean watcher) {
        this.watcher = watcher;
    }

    public boolean isFinished() {
        return tasks.isEmpty();
    }

    public void add(Task task) {
        // Nothing is added until setWatcher(true); finished or already listed tasks are skipped,
        // so each task gets one listener.
        if (!watcher || task.isFinished() || tasks.contains(task)) {
            return;
        }
        tasks.add(task);
        task.onFinishSignal.add(taskFinished);
    }

    private void onTaskFinished(TaskEvent e) {
        e.getTask().onFinishSignal.remove(taskFinished);
        if (tasks.remove(e.getTask()) && tasks.isEmpty()) {
            onFinishSignal.dispatch(e);
        }
    }
}
