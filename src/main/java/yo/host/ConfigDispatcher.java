package yo.host;

import android.content.res.Configuration;

import rs.lib.mp.event.Signal;

/**
 * Hands configuration changes on to listeners; as the locale store it also loads the string
 * tables.
 */
public final class ConfigDispatcher extends LocaleStore {
    public final Signal<Configuration> onChange = new Signal<>();

    /**
     * The configuration is passed on as is. The string tables are not reloaded here.
     */
    public void dispatch(Configuration configuration) {
        onChange.dispatch(configuration);
    }
}
