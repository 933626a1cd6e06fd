package yo.host;

import androidx.work.WorkManager;

import rs.lib.mp.task.Task;

/**
 * Start-up housekeeping of the background work service: drops records of finished work.
 */
public final class ServiceTask extends Task {
    @Override
    protected void doStart() {
        // pruneWork() is enqueued, not awaited, so the task finishes before the pruning does.
        WorkManager.getInstance(AppHost.getInstance().getContext()).pruneWork();
        done();
    }
}
