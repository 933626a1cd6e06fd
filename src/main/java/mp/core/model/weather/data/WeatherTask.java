/*
 * Server task that fetches the weather for one request and stores the answer as a record in the
 * weather cache. doStart() registers the request with WeatherLoader before super.doStart(), and
 * doFinish() removes it. WeatherLoader.isLoading therefore reports the request only while the task
 * runs.
 */
package mp.core.model.weather.data;

import app.location.server.ServerTask;
import app.location.server.YoServer;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * Downloads the weather for a request from the weather server and keeps the answer in the cache.
 */
public class WeatherTask extends ServerTask {
    private final WeatherRequest request;
    private WeatherRecord record;

    public WeatherTask(WeatherRequest request) {
        this.request = request;
        setName("weather " + request.getKey());
    }

    public WeatherRequest getRequest() {
        return request;
    }

    public WeatherRecord getRecord() {
        return record;
    }

    @Override
    protected void doStart() {
        WeatherLoader.started(request);
        super.doStart();
    }

    @Override
    protected void doFinish(rs.lib.mp.task.TaskEvent e) {
        WeatherLoader.finished(request);
    }

    @Override
    protected String getServerUrl() {
        return YoServer.serverUrl;
    }

    @Override
    protected String getPath() {
        return "/weather?" + request.toQuery();
    }

    @Override
    protected boolean onAnswer(JsonObject json) {
        // The record holds the request, the raw JSON and the time it arrived; getRecord() returns
        // null until an answer has come.
        record = new WeatherRecord(request, json, TimeUtil.now());
        WeatherManager.getCache().put(record);
        return true;
    }
}
