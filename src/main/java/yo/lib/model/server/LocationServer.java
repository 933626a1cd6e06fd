package yo.lib.model.server;

import android.content.Context;

import java.util.concurrent.Callable;

/**
 * The location server's client: the context and where the client id comes from.
 */
public final class LocationServer {
    private static Context context;
    private static Callable<String> clientId;

    private LocationServer() {
    }

    public static void init(Context appContext, Callable<String> clientIdSource) {
        context = appContext;
        clientId = clientIdSource;
    }

    public static String getClientId() {
        try {
            // Null until init has run; a failing source becomes an IllegalStateException.
            return clientId == null ? null : clientId.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
