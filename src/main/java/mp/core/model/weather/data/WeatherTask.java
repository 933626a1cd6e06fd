package mp.core.model.weather.data;

import app.location.server.YoServer;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.net.DownloadTaskBase;
import rs.lib.mp.net.HttpDownloadFactory;
import rs.lib.mp.task.Task;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.WeatherRequest;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * Downloads the weather for a request from the weather server and keeps the answer in the cache.
 */
public class WeatherTask extends Task {
    private final WeatherRequest request;
    private DownloadTaskBase download;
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
        String base = YoServer.resolve(YoServer.serverUrl);
        if (base == null) {
            errorFinish(new RsError("noServer", "Weather server not set"));
            return;
        }
        download = HttpDownloadFactory.instance.create(base + "/weather?" + request.toQuery() + YoServer.query());
        download.onFinishCallback = e -> onDownloadFinish();
        download.start();
    }

    private void onDownloadFinish() {
        if (isCancelled()) {
            return;
        }
        if (download.getError() != null) {
            errorFinish(download.getError());
            return;
        }
        JsonObject json = JsonHelper.parseJsonObject(download.getResponseText());
        if (json == null) {
            errorFinish(new RsError("loadError", "Weather answer is broken", download.getResponseText()));
            return;
        }
        record = new WeatherRecord(request, json, TimeUtil.now());
        WeatherManager.getCache().put(record);
        done();
    }

    @Override
    protected void doCancel() {
        if (download != null) {
            download.cancel();
        }
    }
}
