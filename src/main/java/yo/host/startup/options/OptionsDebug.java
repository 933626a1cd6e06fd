package yo.host.startup.options;

/**
 * Debug options: a server address that replaces the chosen one in debug builds (the system
 * property "debug.serverUrl").
 */
public final class OptionsDebug {
    private OptionsDebug() {
    }

    public static String getServerUrl() {
        // Null when no such property is set in this process.
        return System.getProperty("debug.serverUrl");
    }
}
