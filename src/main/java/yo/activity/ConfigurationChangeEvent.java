/*
 * Carries the new Configuration from MainActivity.onConfigurationChanged, as a CHANGE event on its
 * configurationSignal, to every listener.
 */
package yo.activity;

import android.content.res.Configuration;

import rs.lib.mp.event.Event;

/**
 * The main activity's configuration changed.
 */
public class ConfigurationChangeEvent extends Event {
    public final Configuration configuration;

    public ConfigurationChangeEvent(Configuration configuration) {
        super(Event.CHANGE);
        this.configuration = configuration;
    }
}
