package core.app.weather.view.page;

import java.util.HashMap;

/**
 * Built weather pages by location id, kept for reuse (debug builds).
 */
public final class PageCache extends HashMap<String, Object> {
}
