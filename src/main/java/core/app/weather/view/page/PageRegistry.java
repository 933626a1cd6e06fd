package core.app.weather.view.page;

import rs.lib.mp.event.Signal;
import rs.lib.mp.task.TaskEvent;

/**
 * The weather pages: events tells when a page starts a load task.
 */
public final class PageRegistry {
    /**
     * Whether the first home page shows the default weather provider.
     */
    public static boolean firstHomeWeatherDefault;
    /**
     * Created when the class loads, so getInstance() never returns null.
     */
    private static final PageRegistry instance = new PageRegistry();
    public final Signal<TaskEvent> events = new Signal<>();

    public static PageRegistry getInstance() {
        return instance;
    }
}
