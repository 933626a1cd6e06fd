package mobile.app.view.stage;

import java.util.ArrayDeque;

import rs.lib.mp.task.Task;

/**
 * Runs tasks one after another, on the thread that adds them; an important task goes before the
 * waiting ones.
 */
public final class TaskQueue {
    private final ArrayDeque<Task> waiting = new ArrayDeque<>();
    private Task current;

    public void add(Task task, boolean important) {
        if (important) {
            // An important task goes ahead of the waiting ones but never interrupts the current
            // task.
            waiting.addFirst(task);
        } else {
            waiting.addLast(task);
        }
        next();
    }

    private void next() {
        // One task at a time: the next one starts only from the current task's finish signal.
        if (current != null) return;
        Task task = waiting.poll();
        if (task == null) return;
        current = task;
        // The finish listener is subscribed before start(), so a task that finishes within start()
        // still frees the queue.
        task.onFinishSignal.addOnce(e -> {
            current = null;
            next();
        });
        task.start();
    }
}
