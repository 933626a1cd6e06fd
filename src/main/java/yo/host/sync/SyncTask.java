package yo.host.sync;

import yo.lib.model.repository.Options;
import rs.lib.mp.task.Task;

/**
 * Brings the saved options up to date with the model: asks every part to write its nodes and
 * saves.
 */
public final class SyncTask extends Task {
    @Override
    protected void doStart() {
        // The task reports done in the same call that starts it.
        Options.getWrite().invalidate();
        done();
    }
}
