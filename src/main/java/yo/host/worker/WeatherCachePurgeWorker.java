/*
 * Schedules a daily WorkManager job under a unique name with KEEP, so enqueueing again keeps the
 * existing schedule. Each run hands a purge of expired weather-cache records to the platform's
 * thread controller.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import rs.lib.mp.Platform;
import yo.lib.mp.model.weather.WeatherManager;

/**
 * Once a day drops the expired weather records from the cache.
 */
public final class WeatherCachePurgeWorker extends Worker {
    public WeatherCachePurgeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, 1, TimeUnit.DAYS).build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache_purge", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The purge is only posted, not awaited, so the job reports success before the purge has
        // run.
        Platform.getThreadController().post(() -> WeatherManager.getCache().purgeExpired());
        return Result.success();
    }
}
