package yo.host.work;

import yo.host.AppHost;
import yo.lib.mp.model.location.LocationManager;

/**
 * The weather kept fresh in the background: the home location's current weather and forecast, each
 * downloaded by a periodic WeatherDownloadWorker.
 */
public final class BackgroundWork {
    public boolean isCurrentWeatherEnabled = true;
    public boolean isForecastEnabled = true;

    public void run() {
        LocationManager locationManager = AppHost.getInstance().getModel().getLocationModel();
        // "#home" is resolved here, so the workers get the concrete id.
        String homeId = locationManager.resolveLocationId("#home");
        // Each flag enqueues its own download; with both off, nothing is enqueued.
        if (isCurrentWeatherEnabled) {
            WeatherDownloadWorker.Companion.enqueueWeatherDownload(homeId, "current", "bg");
        }
        if (isForecastEnabled) {
            WeatherDownloadWorker.Companion.enqueueWeatherDownload(homeId, "forecast", "bg");
        }
    }
}
