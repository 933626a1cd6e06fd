package rs.lib.mp.network;

import app.location.server.YoServer;

/**
 * Lets the remote status move the weather server: a server name replaces the chosen one.
 */
public final class ServerSettings {
    private ServerSettings() {
    }

    public static void setServer(String server) {
        if (server != null && !server.isEmpty() && YoServer.serverUrl != null) {
            YoServer.serverUrl = YoServer.serverUrl.replaceFirst("^(https?://)[^.]+", "$1" + server);
        }
    }
}
