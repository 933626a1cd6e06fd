package rs.lib.mp.task;

/**
 * Builds the task that a {@link ThreadTask} runs on its thread.
 */
public interface TaskBuilder {
    /**
     * Called on the ThreadTask's thread each time that task starts.
     */
    Task build();
}
