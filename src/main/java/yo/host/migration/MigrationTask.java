package yo.host.migration;

import rs.lib.mp.task.CompositeTask;

/**
 * The migrations that must run before the model loads: legacy locations from the options into the
 * database.
 */
public final class MigrationTask extends CompositeTask {
    private final LocationsImportTask importTask = new LocationsImportTask();

    public MigrationTask() {
        add(importTask);
    }

    /**
     * Asks only the import task, the one child added, whether it still has work.
     */
    public boolean getNeed() {
        return importTask.doNeed();
    }
}
