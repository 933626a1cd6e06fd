/*
 * Stand-in for Google Play services' fused location provider, which needs Play services on a
 * device: only the members yo.host.location.GoogleLocationMonitor calls. It reports the location
 * that the setting "fused.location" ("latitude,longitude") gives, else none.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient();
    }
}
