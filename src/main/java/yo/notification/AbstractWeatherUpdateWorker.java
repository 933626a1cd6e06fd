/*
 * A WorkManager worker that refreshes current and forecast weather for one location and completes
 * its future with success, retry or cancellation. startWork first calls prepare(), where a
 * subclass can call setMyLocation, then builds a CallbackToFutureAdapter future whose resolver
 * stores the completer and runs checkWeather on the main thread. checkWeather either cancels at
 * once or starts a CompositeTask of two WeatherTasks, whose finish listener sets the result. A
 * listener on the future, run on WorkerExecutor's executor, cancels a still-running task group and
 * hands the done future to deliverResult.
 */
package yo.notification;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import lib.core.AppLog;

import mp.core.model.weather.data.WeatherTask;
import yo.lib.mp.model.weather.WeatherRequest;

import rs.lib.mp.Runnable;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.CompositeTask;
import rs.lib.util.MiscUtils;

import yo.host.AppHost;
import yo.host.worker.WorkerExecutor;
import yo.lib.mp.model.location.Location;

public abstract class AbstractWeatherUpdateWorker extends ListenableWorker {
    private final String myLogTag;
    /**
     * Set on the main thread just before checkWeather runs; checkWeather and the task group's
     * finish listener resolve the future through it.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> myCompleter;
    private Location myLocation;
    /**
     * Kept so the future's done listener can cancel the loads when the future ends first, for
     * example when WorkManager cancels the work.
     */
    private CompositeTask myTaskGroup;

    public AbstractWeatherUpdateWorker(String myLogTag, Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.myLogTag = myLogTag;
    }

    private final void checkWeather() {
        AppLog.logWithTag(this.myLogTag, "checkWeather");
        // Debug-only check that checkWeather starts at most one task group per worker.
        MiscUtils.failIfNotNullInDebug(this.myTaskGroup, "Ouch!");
        if (!shouldCheckWeather()) {
            // Resolves the future as cancelled without loading anything; the done listener added
            // in startWork still runs and calls deliverResult.
            this.myCompleter.setCancelled();
            return;
        }

        MiscUtils.failIfNullInDebug(this.myLocation, "Location null");

        Location location = this.myLocation;
        if (location != null) {
            final CompositeTask taskGroup = new CompositeTask();
            // The current-weather task is added before the forecast task, both as non-manual
            // requests.
            WeatherRequest currentRequest = location.createRequest("current");
            currentRequest.setManual(false);
            taskGroup.add(new WeatherTask(currentRequest), false, "successive");
            WeatherRequest forecastRequest = location.createRequest("forecast");
            forecastRequest.setManual(false);
            taskGroup.add(new WeatherTask(forecastRequest), false, "successive");
            this.myTaskGroup = taskGroup;

            taskGroup.onFinishSignal.listen(new EventListener<Event>() {
                @Override
                public void onEvent(Event event) {
                    // Success only when the whole group succeeded; any failed load returns retry,
                    // so WorkManager reschedules the work under its backoff policy.
                    ListenableWorker.Result result = ListenableWorker.Result.success();
                    if (!taskGroup.isSuccess()) {
                        result = ListenableWorker.Result.retry();
                    }
                    AbstractWeatherUpdateWorker.this.myCompleter.set(result);
                }
            });
            taskGroup.start();
        }
    }

    protected boolean shouldCheckWeather() {
        return true;
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // Runs before the future is built, so a location set here is in place when checkWeather
        // reads myLocation.
        prepare();
        Data inputData = getInputData();
        String value = inputData.getString("reason");
        // A missing "reason" input is logged as "Unknown".
        String reason = value != null ? value : "Unknown";
        AppLog.logFormat(this.myLogTag, "startWork: reason=%s", reason);
        final ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
            @Override
            public final Object attachCompleter(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
                return AppHost.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The completer is stored before checkWeather runs because checkWeather
                        // may resolve it immediately.
                        AbstractWeatherUpdateWorker.this.myCompleter = completer;
                        AbstractWeatherUpdateWorker.this.checkWeather();
                    }
                });
            }
        });
        // Once the future is done, stop a weather load that is still running
        future.addListener(new Runnable() {
            @Override
            public final void run() {
                Task task = AbstractWeatherUpdateWorker.this.myTaskGroup;
                // Only an unfinished group is cancelled; its finish listeners are removed first so
                // cancelling cannot call set on a completer whose future is already done.
                if (task != null && !task.isFinished()) {
                    task.onFinishSignal.removeAll();
                    task.cancel();
                    AbstractWeatherUpdateWorker.this.myTaskGroup = null;
                }
                AbstractWeatherUpdateWorker.this.deliverResult(future);
            }
        }, WorkerExecutor.instance.getExecutor());
        return future;
    }

    protected final void setMyLocation(Location location) {
        this.myLocation = location;
    }

    /**
     * Called first in startWork, on the thread that calls startWork.
     */
    protected abstract void prepare();

    /**
     * Receives the already completed future, whether success, retry or cancelled, so reading it
     * does not block.
     */
    protected abstract void deliverResult(ListenableFuture<ListenableWorker.Result> future);
}
