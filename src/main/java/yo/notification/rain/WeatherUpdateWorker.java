/*
 * Schedules an hourly unique periodic job. prepare selects "#home" on a new Location and hands it
 * to the base worker through setMyLocation. When the base work succeeds, deliverResult loads that
 * location's weather and runs the rain notifier's check, both on the main thread.
 */
package yo.notification.rain;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import yo.host.AppHost;
import yo.lib.mp.model.location.Location;
import yo.notification.AbstractWeatherUpdateWorker;
import yo.notification.FutureUtils;

/**
 * Refreshes the home location's weather every hour, then lets the rain notifier look at it.
 */
public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
    private Location location;

    public WeatherUpdateWorker(Context context, WorkerParameters params) {
        super("WeatherUpdateWorker", context, params);
    }

    public static void enqueue(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherUpdateWorker.class, 1, TimeUnit.HOURS).build();
        // With KEEP, calling enqueue again while "weather_update" is already scheduled leaves the
        // existing schedule in place, so repeated calls do not restart the hour.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_update", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    protected void prepare() {
        AppHost host = AppHost.getInstance();
        location = new Location(host.getModel().getLocationModel());
        location.select("#home");
        setMyLocation(location);
    }

    @Override
    protected void deliverResult(ListenableFuture<ListenableWorker.Result> future) {
        // A failed or non-success result skips both the weather load and the rain check.
        ListenableWorker.Result result = FutureUtils.safeGet(future);
        if (result instanceof ListenableWorker.Result.Success) {
            AppHost.getInstance().runOnMainThread(() -> {
                location.data.load(AppHost.getInstance().getModel().getLocationModel());
                AppHost.getInstance().getRainNotifier().check(location);
            });
        }
    }
}
