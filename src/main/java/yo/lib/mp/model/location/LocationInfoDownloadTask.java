/*
 * Builds the server path from the request's query and, in onAnswer, parses the JSON into a new
 * GeoLocationInfo. After a successful answer, getLocationInfo returns the instance held by the
 * collection, not necessarily the parsed copy.
 */
package yo.lib.mp.model.location;

import app.location.server.ServerTask;
import app.location.server.YoServer;
import kotlinx.serialization.json.JsonObject;

/**
 * Asks the location server for a location and puts the answer in LocationInfoCollection; a
 * location already there keeps the user's settings and takes the server's changed answer.
 */
public class LocationInfoDownloadTask extends ServerTask {
    private final LocationInfoRequest request;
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
    protected String getServerUrl() {
        return YoServer.locationServerUrl;
    }

    @Override
    protected String getPath() {
        return "/location?" + request.toQuery();
    }

    @Override
    protected boolean onAnswer(JsonObject json) {
        // The answer is parsed into a separate object so that, for a known id, only its server
        // info is taken. Returning false leaves info as it was.
        GeoLocationInfo answer = new GeoLocationInfo(null);
        if (!answer.readJson(json)) {
            return false;
        }
        info = LocationInfoCollection.find(answer.getId());
        if (info == null) {
            info = answer;
            LocationInfoCollection.add(info);
        } else if (!info.getServerInfo().json.equals(answer.getServerInfo().json)) {
            info.setServerInfo(answer.getServerInfo());
            info.commit();
        }
        return true;
    }
}
