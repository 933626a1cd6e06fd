/*
 * Resolves an Android location by enqueuing a DownloadGeoLocationInfoWorker job with its latitude,
 * longitude, altitude and accuracy. The location is remembered for getLocation. A download counts
 * as pending while the worker is scheduled and a location has been remembered. cancel and reset
 * both cancel the worker download.
 */
package yo.host.location;

import android.location.Location;

import yo.host.work.DownloadGeoLocationInfoWorker;

public final class WorkerLocationInfoDownloader extends LocationInfoDownloader {

    private Location location;

    @Override
    public void cancel() {
        DownloadGeoLocationInfoWorker.Companion.cancelDownload();
    }

    @Override
    public void download(Location androidLocation, boolean isFix) {
        // Only one download at a time: a second call while pending throws.
        if (this.isPending()) {
            throw new IllegalStateException("WorkerLocationInfoDownloader is pending");
        }
        this.location = androidLocation;
        DownloadGeoLocationInfoWorker.Companion.enqueue(androidLocation.getLatitude(), androidLocation.getLongitude(), androidLocation.getAltitude(), androidLocation.getAccuracy(), "wlid");
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public boolean isPending() {
        // Before the first download the location is null, so this is false even if a worker job is
        // scheduled.
        return DownloadGeoLocationInfoWorker.Companion.isScheduled() && this.location != null;
    }

    public final void reset() {
        this.cancel();
    }
}
