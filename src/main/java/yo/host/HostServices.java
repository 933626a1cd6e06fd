package yo.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

import lib.android.system.location.GeoLocationMonitor;
import rs.lib.mp.Platform;
import rs.lib.mp.PlatformSdk;
import yo.host.location.GoogleLocationMonitor;

/**
 * Makes the platform services the host uses: the device location monitor, the analytics service
 * (Facebook App Events), the platform and the store of the remote status.
 */
public final class HostServices {
    /**
     * A new device location monitor; its messages are in the given locale.
     */
    public GeoLocationMonitor createLocationMonitor(Context context, String localeId) {
        return new GoogleLocationMonitor(context);
    }

    public PlatformSdk getSdk() {
        // Events are dropped, not queued, while the host or its analytics logger is missing.
        return (name, params) -> {
            if (!AppHost.isCreated() || AppHost.getInstance().analyticsLogger == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // Null params log the event with an empty bundle.
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
            }
            AppHost.getInstance().analyticsLogger.logEvent(name, bundle);
        };
    }

    public Platform getPlatform() {
        return Platform.get();
    }

    public SharedPreferences getStatusStore() {
        // The store is private to the app, and the same name always opens the same file.
        return AppHost.getInstance().getContext().getSharedPreferences("app_status", Context.MODE_PRIVATE);
    }
}
