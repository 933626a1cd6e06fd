package app.location.server;

import rs.lib.mp.collections.IndexedMap;

/**
 * The addresses of the weather server (serverUrl) and of the location server, and the parameters
 * every request carries. The setting "skyapp.server" (a system property, host:port) points both
 * addresses at that machine, where the stand-in in stubs/ answers plain http.
 */
public final class YoServer {
    public static final String SETTING = "skyapp.server";
    /**
     * serverUrl stays null until init runs.
     */
    public static String serverUrl;
    public static String locationServerUrl;
    public static int apiVersion;
    public static final IndexedMap<String, String> params = new IndexedMap<>();
    private static String clientId;

    private YoServer() {
    }

    public static void init(String url, String id) {
        serverUrl = url;
        clientId = id;
    }

    /**
     * The address to call for a server address, after the setting (over plain http, as the
     * stand-in answers); null stays null.
     */
    public static String resolve(String url) {
        String host = System.getProperty(SETTING);
        // An unset or empty setting leaves the url unchanged.
        if (url == null || host == null || host.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+", "http://" + host);
    }

    /**
     * The client's parameters as a query string tail: "&client=android&build=...".
     */
    public static String query() {
        // apiVersion 3, client id "a" and params {lang: en, beta: null} give
        // "&api=3&cid=a&lang=en&beta".
        StringBuilder text = new StringBuilder("&api=" + apiVersion);
        if (clientId != null) {
            text.append("&cid=").append(clientId);
        }
        for (String key : params.getKeys()) {
            String value = params.get(key);
            // A null value gives a bare key with no '='.
            text.append('&').append(key).append(value == null ? "" : "=" + value);
        }
        return text.toString();
    }
}
