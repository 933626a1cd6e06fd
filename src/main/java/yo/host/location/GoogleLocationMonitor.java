/*
 * Feeds device locations from the fused location provider into the base monitor. doStart builds a
 * LocationRequest from continuousUpdates and isHighAccuracy and subscribes locationCallback. That
 * callback logs every fix in a batch when debug is on but dispatches only the batch's last
 * location. If the subscription fails, listeners get a "Permission required" error. doReconfigure
 * resubscribes with a fresh request only while running, and doStop unsubscribes; starting twice or
 * stopping while idle throws IllegalStateException. createLastLocationTask wraps a single
 * getLastLocation query in a LastLocationTask.
 */
package yo.host.location;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import lib.core.AppLog;
import lib.android.system.location.GeoLocationMonitor;
import lib.android.system.location.LastLocationTask;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.time.TimeUtil;

/**
 * Geo location monitor based on Google Location Services.
 */
@TargetApi(11)
public final class GoogleLocationMonitor extends GeoLocationMonitor {
    private final OnFailureListener failureListener;
    private final FusedLocationProviderClient locationClient;
    private final LocationCallback locationCallback;
    /**
     * True from startUpdates until stopUpdates; both methods check it and throw on a mismatched
     * call.
     */
    private boolean isRunning;
    /**
     * Holds the pending subscription result; stopUpdates removes the callback only when this is
     * non-null.
     */
    private Task<Void> updateTask;
    private final Context context;

    public GoogleLocationMonitor(Context myContext) {
        super();
        context = myContext;
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(myContext);
        this.locationClient = locationProviderClient;

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();

                if (debug) {
                    AppLog.log("Locations fix available, size=" + locations.size());
                }
                int n = locations.size();
                for (int i = 0; i < n; i++) {
                    Location location = locations.get(i);
                    if (debug) {
                        AppLog.log("location, " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy() + ", provider=" + location.getProvider() + ", time=" + TimeUtil.formatTimestamp(location.getTime()));
                    }
                }

                // The result's last location is taken as the best fix, and a null one is dropped
                // without dispatching.
                Location location = locationResult.getLastLocation();
                if (debug) {
                    AppLog.log("GeoLocationManager.onLocationChanged()");
                    AppLog.log("bestLocation: " + (location == null ? "null" : String.valueOf(location.getLatitude()) + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy()) + ", time=" + (location == null ? "null" : new Date(location.getTime())));
                }

                if (location == null) {
                    return;
                }
                dispatchLocation(location);
            }
        };

        this.failureListener = new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                // Whatever the cause, listeners receive the same localized "Permission required"
                // error; the exception itself is only logged.
                if (e instanceof ApiException) {
                    AppLog.error("onFailureLocationUpdates, ApiException", ((ApiException) e).getStatusMessage());
                } else {
                    AppLog.error("onFailureLocationUpdates", e.getMessage());
                }
                RsError error = new RsError("error", Localization.get("Permission required"));
                dispatchError(error);
            }
        };
    }

    /**
     * Chooses one of three profiles. Continuous updates use high accuracy, with interval, fastest
     * interval and displacement all left at zero. High accuracy uses 60000 ms, 30000 ms and 100 m.
     * Otherwise balanced power uses 300000 ms, 120000 ms and 1000 m.
     */
    private final LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        int priority;
        long minTime = 0L;
        long fastestInterval = 0L;
        float minDistanceMeters = 0f;
        if (continuousUpdates) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else {
            if (isHighAccuracy()) {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                minTime = 60 * 1000L;
                fastestInterval = 30 * 1000L;
                minDistanceMeters = 100f;
            } else {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
                minTime = 5*60 * 1000L;
                // Two fifths of the interval: 2*300000/5 = 120000 ms.
                fastestInterval = 2*minTime/5;
                minDistanceMeters = 1000f;
            }
        }
        request.setPriority(priority);

        if (debug) AppLog.log("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
        request.setInterval(minTime);
        request.setFastestInterval(fastestInterval);
        request.setSmallestDisplacement(minDistanceMeters);
        return request;
    }

    /**
     * Stops first when running, because startUpdates throws if a subscription is already active.
     */
    private final void restartUpdates() {
        if (this.isRunning) {
            stopUpdates();
        }
        startUpdates(createLocationRequest());
    }

    @SuppressLint({"MissingPermission"})
    private final void startUpdates(LocationRequest request) {
        if (this.isRunning) {
            throw new IllegalStateException("location updates already running");
        }
        // The flag is set before the request, so it stays set even when requestLocationUpdates
        // returns null and no failure listener is attached.
        this.isRunning = true;
        this.updateTask = this.locationClient.requestLocationUpdates(request, this.locationCallback, null);
        Task<Void> task = this.updateTask;
        if (task != null) {
            task.addOnFailureListener(this.failureListener);
        }
    }

    private final void stopUpdates() {
        if (!this.isRunning) {
            throw new IllegalStateException("location updates are not running");
        }
        this.isRunning = false;
        // Removal is skipped when no update task was recorded; the running flag is cleared either
        // way.
        if (this.updateTask != null) {
            this.locationClient.removeLocationUpdates(this.locationCallback);
            this.updateTask = null;
        }
    }

    @Override
    protected void doDispose() {
    }

    @Override
    protected LastLocationTask createLastLocationTask() {
        return new LastLocationTask() {

            @Override
            @SuppressLint("MissingPermission")
            protected void doStart() {
                // A task cancelled before it starts issues no query.
                if (isCancelled()) {
                    return;
                }
                Task<Location> task = locationClient.getLastLocation();
                if (task != null) {
                    task.addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public final void onComplete(Task<Location> task) {
                            // A failed query finishes with a localized "Error". Otherwise the
                            // result goes to setLocation before done(), including a null location.
                            if (!task.isSuccessful()) {
                                errorFinish(new RsError("error", Localization.get("Error")));
                                return;
                            }
                            setLocation(task.getResult());
                            done();
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void doReconfigure() {
        // Only a live subscription is rebuilt; a stopped monitor picks up new settings at its next
        // doStart through createLocationRequest.
        if (this.isRunning) {
            restartUpdates();
        }
    }

    @Override
    protected void doStart() {
        // Calls startUpdates directly, so doStart on a running monitor throws.
        startUpdates(createLocationRequest());
    }

    @Override
    protected void doStop() {
        if (this.isRunning) {
            stopUpdates();
        }
    }
}
