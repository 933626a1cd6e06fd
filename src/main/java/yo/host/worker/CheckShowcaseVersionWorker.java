/*
 * Schedules a daily WorkManager job that needs a network and fetches the showcase version string
 * from the server into Prefs under "showcase_version". enqueue registers the job under a unique
 * name with KEEP, so repeated calls leave the existing schedule in place. doWork retries while the
 * server url is unset or the request throws. It fails on an unsuccessful answer or a missing body,
 * and otherwise saves the trimmed text.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.location.server.YoServer;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import yo.host.startup.prefs.Prefs;

/**
 * Once a day asks the server for the version of the landscape showcase and keeps it, so the
 * organizer knows when to reload it.
 */
public final class CheckShowcaseVersionWorker extends Worker {
    public CheckShowcaseVersionWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("check_showcase_version", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        // With no server url yet, retry has WorkManager run the job again later instead of ending
        // it.
        if (YoServer.serverUrl == null) {
            return Result.retry();
        }
        Request request = new Request.Builder().url(YoServer.resolve(YoServer.serverUrl) + "/showcase/version?" + YoServer.query()).build();
        // Try-with-resources closes the response, and with it the body, on every return path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return Result.failure();
            }
            Prefs.setString("showcase_version", response.body().string().trim());
            return Result.success();
        } catch (IOException e) {
            return Result.retry();
        }
    }
}
