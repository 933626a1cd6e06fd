package yo.lib.mp.model.location;

import app.location.server.YoServer;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.net.DownloadTaskBase;
import rs.lib.mp.net.HttpDownloadFactory;
import rs.lib.mp.task.Task;

/**
 * Asks the location server for a location and puts the answer in LocationInfoCollection; a
 * location already there is kept as it is.
 */
public class LocationInfoDownloadTask extends Task {
    private final LocationInfoRequest request;
    private DownloadTaskBase download;
    private GeoLocationInfo info;

    public LocationInfoDownloadTask(LocationInfoRequest request) {
        this.request = request;
        setName(request.name);
    }

    public LocationInfoRequest getRequest() {
        return request;
    }

    public GeoLocationInfo getLocationInfo() {
        return info;
    }

    @Override
    protected void doStart() {
        String base = YoServer.resolve(YoServer.locationServerUrl);
        if (base == null) {
            errorFinish(new RsError("noServer", "Location server not set"));
            return;
        }
        download = HttpDownloadFactory.instance.create(base + "/location?" + request.toQuery() + YoServer.query());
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
        GeoLocationInfo answer = new GeoLocationInfo(null);
        if (json == null || !answer.readJson(json)) {
            errorFinish(new RsError("loadError", "Location answer is broken", download.getResponseText()));
            return;
        }
        info = LocationInfoCollection.find(answer.getId());
        if (info == null) {
            info = answer;
            LocationInfoCollection.add(info);
        }
        done();
    }

    @Override
    protected void doCancel() {
        if (download != null) {
            download.cancel();
        }
    }
}
