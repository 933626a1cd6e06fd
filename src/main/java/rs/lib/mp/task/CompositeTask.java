package rs.lib.mp.task;

import java.util.ArrayList;

import rs.lib.mp.event.EventListener;

/**
 * Runs its children and finishes when the last of them has finished. Children run side by side,
 * except those added as "successive", which wait until every child added before them has
 * finished. A child's error ends the composite with that error and cancels the other children,
 * unless the child was added as allowed to fail. Children may be added while the composite runs,
 * also from a child's finish callback.
 */
public class CompositeTask extends Task {
    public static final String SUCCESSIVE = "successive";

    private static final class Child {
        final Task task;
        final boolean canFail;
        final boolean successive;

        Child(Task task, boolean canFail, boolean successive) {
            this.task = task;
            this.canFail = canFail;
            this.successive = successive;
        }
    }

    private final ArrayList<Child> children = new ArrayList<>();
    /**
     * One listener instance is used for every child, so removing it matches what was added.
     */
    private final EventListener<TaskEvent> onChildFinish = this::childFinished;
    // Children added in doInit wait for doStart, so none can finish the composite before then.
    private boolean launched;

    public void add(Task task) {
        add(task, false, null);
    }

    public void add(Task task, boolean canFail) {
        add(task, canFail, null);
    }

    public void add(Task task, boolean canFail, String mode) {
        // Any mode other than SUCCESSIVE, null included, runs the child side by side.
        children.add(new Child(task, canFail, SUCCESSIVE.equals(mode)));
        task.onFinishSignal.add(onChildFinish);
        // Before doStart, added children only wait.
        if (isRunning() && launched) {
            startReadyChildren();
        }
    }

    @Override
    protected void doStart() {
        launched = true;
        startReadyChildren();
        // With no children, the composite finishes at once.
        finishIfComplete();
    }

    @Override
    protected void doCancel() {
        // The listener comes off first. The composite is still running during doCancel, so
        // otherwise childFinished would handle each cancelled child.
        for (Child child : new ArrayList<>(children)) {
            child.task.onFinishSignal.remove(onChildFinish);
            child.task.cancel();
        }
    }

    private void startReadyChildren() {
        boolean earlierPending = false;
        for (Child child : new ArrayList<>(children)) {
            Task task = child.task;
            // A successive child waits while any earlier child is unfinished, even a side-by-side
            // one. The isRunning check stops further starts once a started child has ended the
            // composite.
            if (!task.isStarted() && !(child.successive && earlierPending) && isRunning()) {
                task.start();
            }
            // A child that finished during its start no longer holds back later children.
            if (!task.isFinished()) {
                earlierPending = true;
            }
        }
    }

    private void childFinished(TaskEvent e) {
        Task task = e.getTask();
        task.onFinishSignal.remove(onChildFinish);
        if (!isRunning()) {
            return;
        }
        Child child = null;
        for (Child c : children) {
            if (c.task == task) {
                child = c;
            }
        }
        // A cancelled child ends the composite too: with the child's error if it has one,
        // otherwise as a cancel.
        if (child != null && !child.canFail && (task.getError() != null || task.isCancelled())) {
            for (Child other : new ArrayList<>(children)) {
                if (other.task != task) {
                    other.task.onFinishSignal.remove(onChildFinish);
                    other.task.cancel();
                }
            }
            if (task.getError() != null) {
                errorFinish(task.getError());
            } else {
                cancel();
            }
            return;
        }
        // A child's finish may free successive children, so they start before completeness is
        // checked.
        startReadyChildren();
        finishIfComplete();
    }

    private void finishIfComplete() {
        if (!isRunning() || !launched) {
            return;
        }
        for (Child child : children) {
            if (!child.task.isFinished()) {
                return;
            }
        }
        done();
    }
}
