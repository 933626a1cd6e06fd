/*
 * One shared executor backed by a single thread, so the tasks given to it run one at a time, in
 * order.
 */
package yo.host.worker;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The thread the workers' follow-up runs on.
 */
public final class WorkerExecutor {
    public static final WorkerExecutor instance = new WorkerExecutor();
    private final Executor executor = Executors.newSingleThreadExecutor();

    private WorkerExecutor() {
    }

    public Executor getExecutor() {
        return executor;
    }
}
