/*
 * Runs a one-shot WorkManager job that turns a geo fix into location info and then refreshes home
 * weather. enqueue packs the coordinates, accuracy and clientItem into input Data under one unique
 * work name, and startWork captures the future's completer and passes startDownload to the host's
 * requestLoad. startDownload wraps a LocationInfoDownloadTask in a CompositeTask, and when that
 * task succeeds it reports the info to the GeoLocationMonitor and adds current and forecast
 * weather subtasks to the same composite. The composite's finish goes through onTaskFinished,
 * which maps it to cancelled, failure or success, while onStopped cancels whatever currentTask is
 * still running.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import lib.core.AppLog
import rs.lib.mp.ErrorReporter
import lib.core.AppLog as MpLog
import rs.lib.mp.Platform
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ManualTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.host.AppHost as Host
import yo.host.location.GeoLocationMonitor
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationInfoRequest

class DownloadGeoLocationInfoWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    private val params = params
    /**
     * Set in startDownload and cleared by onStopped; a task that is no longer running is only
     * dropped, not cancelled.
     */
    var currentTask: CompositeTask? = null
    /**
     * Assigned inside the getFuture resolver, before startDownload can run; the future resolves
     * only when onTaskFinished writes a result here.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun startWork(): ListenableFuture<Result> {
        // getFuture runs the resolver at once, so completer is already set when requestLoad is
        // called.
        val future = CallbackToFutureAdapter.getFuture<Result> {
            AppLog.info("DownloadGeoLocationInfoWorker.startWork()")
            completer = it
            Host.getInstance().requestLoad { startDownload() }
        }
        return future
    }

    override fun onStopped() {
        AppLog.info("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation is posted to the platform thread controller instead of being done on the
        // thread that calls onStopped.
        Platform.getThreadController().post({
            currentTask?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                currentTask = null
            }
        })
    }

    private fun onTaskFinished(task: Task) {
        AppLog.info("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        Host.getInstance().runWhenReady {
            AppLog.info("DownloadGeoLocationInfoWorker, Host.onWorkFinished()")
            // Cancellation is checked before the error, so a cancelled task that also has an error
            // reports cancelled, not failure.
            if (task.isCancelled) {
                completer.setCancelled()
                return@runWhenReady
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@runWhenReady
            }
            AppLog.info("DownloadGeoLocationInfoWorker, finish, success")
            completer.set(Result.success())
        }
    }

    /**
     * Returns a ManualTask that is already started and stays running until WeatherCallback calls
     * done(). Each path of onResult calls it: when the record is fresh, when a load is already in
     * flight, or when a new weather download finishes.
     */
    private fun requestWeather(requestId: String): ManualTask {
        val task = ManualTask()
        task.start()
        val locationManager = Host.getInstance().model.locationManager
        locationManager.findUpdatedWeather(false, requestId, WeatherCallback(requestId, task, locationManager, "#home"))
        return task
    }

    fun startDownload() {
        // A worker stopped while waiting for the host skips the download and leaves the future
        // uncompleted.
        if (isStopped) {
            MpLog.log("onHostReady(), worker already stopped, skipped")
            return
        }

	    val data = params.inputData
	    var latitude = Double.NaN
	    var longitude = Double.NaN
        // When fake location is on, the fake coordinates replace the input ones; altitude,
        // accuracy and clientItem still come from the input.
        if (!GeoLocationMonitor.useFakeLocation) {
            latitude = data.getDouble("latitude", Double.NaN)
            longitude = data.getDouble("longitude", Double.NaN)
        } else {
            latitude = GeoLocationMonitor.fakeLatitude
            longitude = GeoLocationMonitor.fakeLongitude
        }
	    val altitude = data.getDouble("altitude", Double.NaN)
	    val accuracy = data.getFloat("accuracy", Float.NaN)
	    val clientItem = data.getString("clientItem")
        // Missing input keys read back as NaN, so a request enqueued without coordinates throws
        // here instead of completing the future.
        if (latitude.isNaN() || longitude.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=$latitude, lon=$longitude")
        }
	    val locationManager = Host.getInstance().model.locationManager
	    val request = LocationInfoRequest(null)
        // The request gets float coordinates, while the GeoLocationMonitor later receives the
        // original doubles.
        request.setLatLon(latitude.toFloat(), longitude.toFloat())
	    val alarmSetup = Host.getInstance().alarmSetup
        request.background = alarmSetup.isInBackground()
        request.clientItem = clientItem
        if (clientItem == null) {
            ErrorReporter.report(IllegalStateException("clientItem missing"))
        }
	    val task = LocationInfoDownloadTask(request)
        val compositeTask = CompositeTask()
        currentTask = compositeTask
        // The finish callback is set before the task is added and before start, so the composite's
        // completion reaches onTaskFinished.
        compositeTask.setOnFinishCallbackFun { onTaskFinished(compositeTask) }
        compositeTask.add(task)
        task.name = task.name + ", from DownloadGeoLocationInfoWorker"
        val lat = latitude
        val lon = longitude
        task.onFinishCallback = object : Task.Callback {
            override fun onFinish(event: TaskEvent) {
                AppLog.info("DownloadGeoLocationInfoWorker.onFinish(), request=" + task.request)
                if (task.error != null) {
                    AppLog.info("error=" + task.error)
                }
                // A cancelled or unsuccessful location lookup adds no weather subtasks.
                if (task.isCancelled) {
                    return
                }
                if (task.isSuccess) {
                    val info = task.locationInfo
                    checkNotNull(info)

                    val monitor =
                        locationManager.getGeoLocationMonitor() as GeoLocationMonitor
                    // checkNotNull above already throws on a null info, so the !! only satisfies
                    // the type.
                    monitor.onLocationInfoKnown(lat, lon, altitude, accuracy, info!!)
                    val weatherTask = CompositeTask()
                    weatherTask.name = "geojob.compositeTask.weather"
                    val backgroundWork = Host.getInstance().backgroundWork
                    // Each enabled kind adds one subtask; with both disabled, the weather
                    // composite is added empty.
                    if (backgroundWork.isCurrentWeatherEnabled) {
                        weatherTask.add(requestWeather("current"))
                    }
                    if (backgroundWork.isForecastEnabled) {
                        weatherTask.add(requestWeather("forecast"))
                    }
                    // Weather work joins the running compositeTask instead of being started here.
                    compositeTask.add(weatherTask)
                }
            }
        }
        AppLog.info("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    companion object {

        /**
         * With REPLACE under one unique name, a new fix replaces any pending or running download
         * with the latest coordinates. Retries back off exponentially from 5000 ms, and the work
         * runs only on a connected network.
         */
        fun enqueue(latitude: Double, longitude: Double, altitude: Double, accuracy: Float, clientItem: String?) {
            val wm = WorkManager.getInstance(Host.getInstance().context)
            val data = Data.Builder()
                .putDouble("latitude", latitude)
                .putDouble("longitude", longitude)
                .putDouble("altitude", altitude)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val builder = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                    .setInputData(data)
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
            builder.setConstraints(constraints)
            val request = builder.build()
            wm.enqueueUniqueWork("download-geo-location-info", ExistingWorkPolicy.REPLACE, request)
        }

        fun cancelDownload() {
            val wm = WorkManager.getInstance(Host.getInstance().context)
            wm.cancelUniqueWork("download-geo-location-info")
        }

        /**
         * Blocks on the WorkInfo future and looks only at the first entry. It returns true for
         * ENQUEUED or RUNNING, and false for an empty list, any other state, or a reported
         * ExecutionException or InterruptedException.
         */
        fun isScheduled(): Boolean {
            val wm = WorkManager.getInstance(Host.getInstance().context)
            val future: Future<List<WorkInfo>> = wm.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                val list = future.get()
                if (list.size == 0) {
                    return false
                }
                val state = list[0].state
                if (state != WorkInfo.State.ENQUEUED && state != WorkInfo.State.RUNNING) {
                    return false
                }
                return true
            } catch (e: ExecutionException) {
                ErrorReporter.report(e)
            } catch (e: InterruptedException) {
                ErrorReporter.report(e)
            }

            return false
        }

    }
}
