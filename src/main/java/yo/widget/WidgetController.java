package yo.widget;

/**
 * Widget debugging: when on, the widgets log their updates.
 */
public final class WidgetController {
    /**
     * False until something sets it.
     */
    public static boolean debugEnabled;

    private WidgetController() {
    }
}
