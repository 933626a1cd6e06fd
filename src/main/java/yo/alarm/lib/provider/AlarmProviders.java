package yo.alarm.lib.provider;

/**
 * The authority of the alarms' content provider.
 */
public final class AlarmProviders {
    private static String authority;

    private AlarmProviders() {
    }

    public static void setAuthority(String value) {
        authority = value;
    }

    /**
     * Null until setAuthority() is called.
     */
    public static String getAuthority() {
        return authority;
    }
}
