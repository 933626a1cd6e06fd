package lib.android.system.location;

import android.location.Location;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.TaskEvent;

/**
 * The device's location: while monitoring, each fix goes out through onLocationReceived; a single
 * request asks for the last known location. Subclasses talk to a location service.
 */
public abstract class GeoLocationMonitor {
    /**
     * Whether the device location is used in this build.
     */
    public static boolean enabled;
    public static boolean suppressLogging;
    public static boolean debug;
    private final Signal<Location> onLocationReceived = new Signal<>();
    private final Signal<RsError> onError = new Signal<>();
    /**
     * Protected so subclasses read it directly.
     */
    protected boolean continuousUpdates;
    private boolean highAccuracy;
    private boolean monitoring;
    private Location lastLocation;

    public Signal<Location> getOnLocationReceived() {
        return onLocationReceived;
    }

    public Signal<RsError> getOnError() {
        return onError;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public boolean isHighAccuracy() {
        return highAccuracy;
    }

    public void setHighAccuracy(boolean value) {
        highAccuracy = value;
        update();
    }

    public void setContinuousUpdates(boolean value) {
        continuousUpdates = value;
        update();
    }

    public void startMonitoring() {
        // A second start is a no-op, so doStart runs once per run.
        if (monitoring) {
            return;
        }
        monitoring = true;
        doStart();
    }

    public void stopMonitoring() {
        // Stopping a stopped monitor is a no-op.
        if (!monitoring) {
            return;
        }
        monitoring = false;
        doStop();
    }

    /**
     * Applies changed settings.
     */
    public void update() {
        // Runs whether or not monitoring is on, so doReconfigure must cope with a stopped monitor.
        doReconfigure();
    }

    public void clear() {
        // Forgets the last location only; monitoring goes on.
        lastLocation = null;
    }

    /**
     * A task, not started yet, that asks once for the last known location; a location it finds is
     * dispatched like a fix.
     */
    public LastLocationTask startRequest() {
        LastLocationTask task = createLastLocationTask();
        // Added before the task is returned, so it is in place when the caller starts it. A
        // failure or a null location dispatches nothing, and nothing goes to onError.
        task.onFinishSignal.add((TaskEvent e) -> {
            if (task.isSuccess() && task.getLocation() != null) {
                dispatchLocation(task.getLocation());
            }
        });
        return task;
    }

    public void dispose() {
        // Stops first so doStop runs before doDispose.
        stopMonitoring();
        doDispose();
    }

    protected void dispatchLocation(Location location) {
        // Set before dispatching so listeners calling getLastLocation see this fix.
        lastLocation = location;
        onLocationReceived.dispatch(location);
    }

    protected void dispatchError(RsError error) {
        onError.dispatch(error);
    }

    protected abstract void doStart();

    protected abstract void doStop();

    protected abstract void doReconfigure();

    protected abstract void doDispose();

    protected abstract LastLocationTask createLastLocationTask();
}
