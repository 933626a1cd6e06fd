package rs.lib.mp.task;

/**
 * A task that does nothing by itself: whoever holds it ends it with {@link #done()}.
 */
public class ManualTask extends Task {
}
