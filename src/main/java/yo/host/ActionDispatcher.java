package yo.host;

import lib.core.json.JsonUtil;
import yo.lib.model.repository.Options;

/**
 * The host's preferences manager: reads the app settings from the options, and again whenever the
 * options change once started.
 */
public final class ActionDispatcher {
    /**
     * One instance is kept and refilled by load(), so what getSettings() returns shows later
     * loads.
     */
    private final AppSettings settings = new AppSettings();

    public void load() {
        // A missing "settings" object leaves the current values as they are, since readJson
        // ignores null.
        settings.readJson(JsonUtil.getJsonObject(Options.getRead().getJson(), "settings"));
    }

    public void start() {
        // Each call adds another listener, so start() must run only once.
        Options.getRead().onChange.add(e -> load());
    }

    public AppSettings getSettings() {
        return settings;
    }
}
