package core.app;

/**
 * Names of the analytics events the app logs.
 */
public final class AnalyticsEvents {
    /**
     * These values are the names that get logged, so changing one changes the reported event.
     */
    public static final String EVENT = "event";
    public static final String UI_EVENT = "ui_event";
    public static final String PULL_UPDATE = "pull_update";

    private AnalyticsEvents() {
    }
}
