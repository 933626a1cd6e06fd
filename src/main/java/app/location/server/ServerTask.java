package app.location.server;

import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.RsError;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.net.DownloadTaskBase;
import rs.lib.mp.net.HttpDownloadFactory;
import rs.lib.mp.task.Task;

/**
 * Asks one of the app's servers and hands its JSON answer to the subclass.
 */
public abstract class ServerTask extends Task {
    private DownloadTaskBase download;

    /**
     * The server's address as YoServer holds it.
     */
    protected abstract String getServerUrl();

    /**
     * The path and query to ask, such as "/weather?...".
     */
    protected abstract String getPath();

    /**
     * Takes the answer; returns false when it is broken.
     */
    protected abstract boolean onAnswer(JsonObject json);

    @Override
    protected void doStart() {
        // resolve gives null only when getServerUrl does. The task then fails with noServer and
        // sends no request.
        String base = YoServer.resolve(getServerUrl());
        if (base == null) {
            errorFinish(new RsError("noServer", "Server not set: " + getName()));
            return;
        }
        // query() starts with '&', so getPath must already contain a '?'.
        download = HttpDownloadFactory.instance.create(base + getPath() + YoServer.query());
        // Set before start(), so a finish that comes back at once is still handled.
        download.onFinishCallback = e -> onDownloadFinish();
        download.start();
    }

    private void onDownloadFinish() {
        // After a cancel the answer is dropped, and neither done nor errorFinish runs.
        if (isCancelled()) {
            return;
        }
        if (download.getError() != null) {
            errorFinish(download.getError());
            return;
        }
        JsonObject json = JsonHelper.parseJsonObject(download.getResponseText());
        // A null here means the text isn't a JSON object. That and a false from onAnswer both fail
        // with loadError and keep the raw text.
        if (json == null || !onAnswer(json)) {
            errorFinish(new RsError("loadError", "Broken answer: " + getName(), download.getResponseText()));
            return;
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
