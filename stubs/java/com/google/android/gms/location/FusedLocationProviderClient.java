/*
 * Stand-in for Google Play services' fused location client (see LocationServices): the location
 * comes from the setting "fused.location" ("latitude,longitude"); updates go to the callback on
 * the main thread.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FusedLocationProviderClient {
    public static final String SETTING = "fused.location";

    /**
     * The location the setting gives, null when it gives none.
     */
    static Location currentLocation() {
        String value = System.getProperty(SETTING);
        if (value == null || !value.contains(",")) {
            return null;
        }
        String[] parts = value.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * One fix only, and a null looper means main; Play services repeats, using the caller's
     * thread.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Location location = currentLocation();
        if (location != null) {
            new Handler(looper != null ? looper : Looper.getMainLooper()).post(() ->
                    callback.onLocationResult(new LocationResult(Collections.singletonList(location))));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(currentLocation());
    }
}
