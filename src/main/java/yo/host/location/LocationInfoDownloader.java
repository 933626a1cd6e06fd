package yo.host.location;

import android.location.Location;

/**
 * Abstract class that defines a way to get location info for the android.location.Location.
 */
public abstract class LocationInfoDownloader {

    /**
     * The Android location passed to the latest download call, or null before any.
     */
    public abstract Location getLocation();

    /**
     * True while a resolution started by download is still in progress.
     */
    public abstract boolean isPending();

    /**
     * Initiates resolution of the android.location.Location to the GeoLocationInfo
     * @param location Android location that we have to resolve to server GeoLocationInfo
     * If client assume that the download should be interrupted, cancel() should be called before
     */
    public abstract void download(Location location, boolean isFix);

    /**
     * Cancels any pending asynchronous location resolution operation
     */
    public abstract void cancel();

}
