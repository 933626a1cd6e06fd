package yo.host;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs an action once the host's running work has finished.
 */
final class DeferredRunnable implements Runnable {
    private final AppHost host;
    private final Function0<Unit> action;

    DeferredRunnable(AppHost host, Function0<Unit> action) {
        this.host = host;
        this.action = action;
    }

    @Override
    public void run() {
        // The action does not run here. The host runs it once its running work has finished.
        host.runAfterWorkFinished(action);
    }
}
