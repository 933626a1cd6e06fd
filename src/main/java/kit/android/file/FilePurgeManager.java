package kit.android.file;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;

/**
 * Keeps the app's files in order; the file tasks it runs join runningFileTasks.
 */
public final class FilePurgeManager {
    public static final FilePurgeManager instance = new FilePurgeManager();
    /**
     * getRunningFileTasks returns this same composite on every call.
     */
    private final CompositeTask runningFileTasks = new CompositeTask();

    private FilePurgeManager() {
    }

    public Task getRunningFileTasks() {
        return runningFileTasks;
    }
}
