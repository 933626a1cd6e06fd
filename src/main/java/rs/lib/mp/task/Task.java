package rs.lib.mp.task;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import lib.core.AppLog;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;

/**
 * A unit of work that starts once and finishes once: with success ({@link #done()}), an error
 * ({@link #errorFinish(RsError)}) or a cancel ({@link #cancel()}). Subclasses fill the hooks;
 * finish listeners are told in this order: {@link #doFinish}, {@link #onFinishCallback},
 * {@link #onFinishSignal}.
 * <p>
 * A task that lets the user retry after an error does not finish on an error: it dispatches
 * {@link #onErrorSignal} and waits for {@link #retry(boolean)} or {@link #cancel()}.
 */
public class Task {
    public interface Callback {
        void onFinish(TaskEvent e);
    }

    public final Signal<TaskEvent> onStartSignal = new Signal<>();
    public final Signal<TaskEvent> onProgressSignal = new Signal<>();
    public final Signal<TaskEvent> onErrorSignal = new Signal<>();
    public final Signal<TaskEvent> onFinishSignal = new Signal<>();
    public Callback onFinishCallback;
    /**
     * Where the task was made, for logs that tell who started a download.
     */
    public final Exception constructionStack = new Exception("Task created");

    private String name;
    private RsError error;
    private TaskEvent errorEvent;
    private boolean started;
    private boolean running;
    private boolean finished;
    private boolean cancelled;
    private boolean userCanRetryAfterError;
    private int units;
    private int totalUnits;

    public void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> callback) {
        onFinishCallback = callback::invoke;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    public TaskEvent getErrorEvent() {
        return errorEvent;
    }

    public boolean isUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * A task waiting for a retry is not finished, so it is not a success.
     */
    public boolean isSuccess() {
        return finished && !cancelled && error == null;
    }

    public int getUnits() {
        return units;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public final void start() {
        // A second start throws, even after the task has finished; make a new task instead.
        if (started) {
            throw new IllegalStateException("Task already started: " + this);
        }
        started = true;
        running = true;
        // Start listeners run before doInit. doInit may end the task, which skips doStart.
        onStartSignal.dispatch(new TaskEvent("start", this));
        doInit();
        if (running) {
            doStart();
        }
    }

    public final void done() {
        // Finishing twice, or before start, is ignored; only the first outcome counts.
        if (!running) {
            return;
        }
        finish();
    }

    public final void errorFinish(RsError error) {
        if (!running) {
            return;
        }
        // The error is kept even while the task waits for a retry, which is how retry knows there
        // was one.
        this.error = error;
        // Here the task stays running; only retry or cancel moves it on.
        if (userCanRetryAfterError) {
            errorEvent = new TaskEvent("error", this);
            onErrorSignal.dispatch(errorEvent);
            return;
        }
        finish();
    }

    public final void cancel() {
        if (!running) {
            return;
        }
        // Set before doCancel and finish, so both see the task as cancelled.
        cancelled = true;
        doCancel();
        finish();
    }

    /**
     * Runs the task again after an error, when the task lets the user do so.
     */
    public final void retry(boolean manual) {
        // The error stays set here. isSuccess is true only after it is cleared, for example with
        // setError(null).
        if (!running || error == null) {
            return;
        }
        errorEvent = null;
        doRetry(manual);
    }

    public final void progress(int units, int totalUnits) {
        // Progress is accepted in any state, even after the task has finished.
        this.units = units;
        this.totalUnits = totalUnits;
        onProgressSignal.dispatch(new TaskEvent("progress", this));
    }

    /**
     * Takes on the error of another task, as when a task forwards what a task it waits for met.
     */
    public void retranslateOnError(TaskEvent e) {
        errorFinish(e.getTask().getError());
    }

    /**
     * Logs a line about this task.
     */
    public void log(String message) {
        AppLog.trace(this + ": " + message);
    }

    private void finish() {
        // The state changes before any listener runs, so listeners see the task as finished and no
        // longer running.
        running = false;
        finished = true;
        TaskEvent event = new TaskEvent("finish", this);
        doFinish(event);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(event);
        }
        onFinishSignal.dispatch(event);
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doRetry(boolean manual) {
    }

    protected void doFinish(TaskEvent e) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name != null ? "[" + name + "]" : "");
    }
}
