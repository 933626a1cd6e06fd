package yo.host;

/**
 * Brings what shows the saved data outside the app (the widgets) up to date.
 */
final class MediaWatcher {
    void refresh() {
        // This needs the host to be created.
        AppHost.getInstance().getWidgetController().refresh();
    }
}
