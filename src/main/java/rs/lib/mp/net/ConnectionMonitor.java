/*
 * Reports a connection only when the active network exists and offers internet capability, asking
 * the platform's ConnectivityManager afresh on each call through one shared instance.
 */
package rs.lib.mp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import kit.android.AppContext;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectionMonitor {
    public static final ConnectionMonitor instance = new ConnectionMonitor();

    private ConnectionMonitor() {
    }

    public boolean isConnected() {
        Context context = AppContext.getInstance().getContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the capabilities come back null, which reads as not connected.
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
