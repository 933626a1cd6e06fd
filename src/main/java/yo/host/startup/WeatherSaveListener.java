/*
 * Writes the weather cache into the options on each event. The cache fills a LinkedHashMap, which
 * becomes a kotlinx JSON string, is reparsed into org.json and is set as the weather node of the
 * write handle.
 */
package yo.host.startup;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import lib.core.json.JsonUtil;
import lib.weather.WeatherCache;

import org.json.JSONObject;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonHelper;

import yo.lib.model.repository.Options;

public final class WeatherSaveListener implements EventListener<Event> {
    WeatherSaveListener() {
    }

    @Override
    public void onEvent(Event e) {
        LinkedHashMap<String, JsonElement> saveMap = new LinkedHashMap<>();
        WeatherCache.store.writeJson(saveMap);
        JsonObject result = new JsonObject(saveMap);
        JSONObject object = JsonUtil.parse(JsonHelper.toJsonString(result));
        Options write = Options.getWrite();
        JsonUtil.set(write.getJson(), "weather", object);
    }
}
