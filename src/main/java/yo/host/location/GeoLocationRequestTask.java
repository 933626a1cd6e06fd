/*
 * Serves one location request, either at once from the monitor's last known GeoLocationInfo or by
 * registering with the monitor while a timer runs that finishes the task with a "timeout" error.
 * doStart checks the thread and calls startLocationRequest. On success, onLocationReceived stores
 * the result and calls done(). doFinish detaches and stops the timer and unregisters from the
 * monitor, but skips both when the cached path was taken. Set useCachedLocation and timeoutMs
 * before the task starts, since startLocationRequest is the only place that reads them.
 */
package yo.host.location;

import lib.core.AppLog;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.Platform;
import rs.lib.mp.time.Timer;

import yo.lib.mp.model.location.GeoLocationInfo;

/**
 * Task that asks the host for the device location and its resolved GeoLocationInfo.
 * On error it finishes with the error.
 */
public final class GeoLocationRequestTask extends Task {
    private final GeoLocationMonitor host;
    public boolean useCachedLocation;
    // result
    public GeoLocationInfo location;
    /**
     * Delay before the timeout listener fails the request, in milliseconds; read once when the
     * live request starts.
     */
    public long timeoutMs = 5000;
    private Timer timer;
    private final EventListener<Event> timeoutListener;
    /**
     * Set only on the cached path, where no timer was created and no registration happened, so
     * doFinish has nothing to undo.
     */
    private boolean cachedLocationUsed;

    public GeoLocationRequestTask(GeoLocationMonitor host) {
        super();
        this.host = host;

        setName("GeoLocationRequestTask()");

        // If the timer ticks first, the task finishes with an RsError whose message is "timeout".
        this.timeoutListener = new EventListener<Event>() {

            @Override
            public void onEvent(Event e) {
                if (GeoLocationMonitor.logEnabled) {
                    AppLog.info("GeoLocationMonitor.onTimeOut()");
                }
                RsError error = new RsError("Error", "timeout");
                errorFinish(error);
            }
        };
    }

    private void startLocationRequest() {
        // The cache is used only when the flag is set and the monitor holds a non-null last
        // location; otherwise a live request starts.
        if (this.useCachedLocation && host.getLastLocationInfo() != null) {
            this.location = host.getLastLocationInfo();
            this.cachedLocationUsed = true;
            done();
            return;
        }

        // The timer is started before the task registers with the monitor.
        Timer timer = new Timer(timeoutMs, 1);
        timer.onTick.add(this.timeoutListener);
        timer.start();
        this.timer = timer;

        // doFinish removes this registration again when the task finishes.
        host.addLocationRequestTask(this);
    }

    /**
     * Return back results.
     *
     * @param location geo location info on success
     * @param error error on error
     */
    public void onLocationReceived(GeoLocationInfo location, RsError error) {
        // An error takes precedence, and location keeps its prior value.
        if (error != null) {
            errorFinish(error);
            return;
        }

        this.location = location;
        done();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);

        if (this.cachedLocationUsed) {
            return;
        }

        // The listener is removed and the timer stopped so a later tick cannot reach a finished
        // task; nulling the field makes this run only once.
        if (this.timer != null) {
            this.timer.onTick.remove(this.timeoutListener);
            this.timer.stop();
            this.timer = null;
        }

        host.removeLocationRequestTask(this);
    }

    @Override
    protected void doStart() {
        Platform.getThreadController().checkThread();

        if (GeoLocationMonitor.logEnabled) {
            AppLog.info("LocationRequestTask.doStart()");
        }

        this.startLocationRequest();
    }
}
