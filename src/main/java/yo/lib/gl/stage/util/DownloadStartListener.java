/*
 * Adds the download task it holds to the shared download queue when that task's start signal
 * fires; AppdataTextureDownloadTask subscribes one listener per download.
 */
package yo.lib.gl.stage.util;

import app.download.DownloadQueue;
import app.download.FileDownloadTask;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

final class DownloadStartListener implements EventListener<Event> {
    final FileDownloadTask downloadTask;

    DownloadStartListener(FileDownloadTask downloadTask) {
        this.downloadTask = downloadTask;
    }

    @Override
    public void onEvent(Event event) {
        DownloadQueue.instance.add(downloadTask);
    }
}
