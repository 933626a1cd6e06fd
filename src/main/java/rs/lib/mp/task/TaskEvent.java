package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * What a task's signals and callbacks receive: the task itself.
 */
public class TaskEvent extends Event {
    /**
     * The task that sent the event; set once when the event is made.
     */
    private final Task task;

    public TaskEvent(String type, Task task) {
        super(type);
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
