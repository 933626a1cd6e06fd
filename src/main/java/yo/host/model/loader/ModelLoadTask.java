package yo.host.model.loader;

import app.location.repo.LocationSessions;
import rs.lib.mp.task.ThreadTask;
import yo.lib.model.repository.Options;

/**
 * Reads the options and opens the locations database in the background, so the model starts
 * without waiting on the disk.
 */
public final class ModelLoadTask extends ThreadTask<Object> {
    @Override
    protected void doRun() {
        // The results are dropped: the two calls only load the options and open the database on
        // this thread ahead of the model.
        Options.getRead();
        LocationSessions.getInstance().getWritableDatabase();
    }
}
