package rs.lib.mp;

import java.util.Map;

/**
 * The platform's analytics service, which Analytics hands events on to.
 */
public interface PlatformSdk {
    /**
     * Receives an event name with its parameters as string pairs.
     */
    void logEvent(String name, Map<String, String> params);
}
