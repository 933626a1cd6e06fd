package lib.core.queue;

import rs.lib.mp.task.Task;

/**
 * A task that waits for its turn in a queue: the queue that hands it out finishes it when the turn
 * comes. Put before the work that must wait, as a "successive" step.
 */
public class QueueTask extends Task {
}
