package yo.host.startup.prefs;

/**
 * The user's notification settings.
 */
public final class NotificationSettings {
    private NotificationSettings() {
    }

    /**
     * The ongoing weather notification, off until the user turns it on.
     */
    public static boolean isEnabled() {
        return Prefs.getBoolean("notification_enabled", false);
    }

    public static void setEnabled(boolean value) {
        Prefs.setBoolean("notification_enabled", value);
    }

    /**
     * Whether the ongoing notification may show on devices that need the user's consent.
     */
    public static boolean isAllowed() {
        // Defaults to true, unlike isEnabled, so this stays allowed until a false is stored.
        return Prefs.getBoolean("notification_allowed", true);
    }

    public static boolean isNewLandscapesEnabled() {
        // New-landscape notifications are on by default, unlike the ongoing one.
        return Prefs.getBoolean("notification_new_landscapes", true);
    }
}
