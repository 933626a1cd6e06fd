/*
 * Runs the periodic weather refresh for one location and request id. enqueueWeatherDownload
 * validates the id and registers a unique periodic work named by buildWorkName, and startWork
 * stores the completer and passes runDownload to the host's requestLoad. runDownload ends at once
 * when the location is gone or its record is already updated; otherwise loadWeather starts a
 * WeatherTask, with a delay added when background work is limited. The task's finish goes through
 * onTaskFinished, and onStopped cancels currentJob.
 */
package yo.host.work

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import lib.core.AppLog
import base.android.platform.util.FileUtils as DeviceUtil
import mp.core.model.weather.data.WeatherLoader
import mp.core.model.weather.data.WeatherTask
import yo.lib.mp.model.weather.cache.WeatherRecord
import lib.core.AppLog as MpLog
import rs.lib.mp.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.util.MiscUtils
import yo.host.AppHost as Host
import yo.lib.mp.model.location.LocationInfoCollection as LocationInfoSource
import yo.lib.mp.model.location.LocationIds as LocationUtil

class WeatherDownloadWorker(appContext: Context, params: WorkerParameters) :
    ListenableWorker(appContext, params) {

    private val params: WorkerParameters = params
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>
    /**
     * The running WeatherTask, set only by loadWeather, so a stop during the record lookup has
     * nothing to cancel.
     */
    var currentJob: Task? = null

    override fun startWork(): ListenableFuture<Result> {
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            AppLog.info("WeatherDownloadWorker.startWork()")
            this.completer = completer
            Host.getInstance().requestLoad {
                runDownload()
            }
        }
        return future
    }

    override fun onStopped() {
        AppLog.info("WeatherDownloadWorker.onStopped()")
        Platform.getThreadController().post {
            currentJob?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                currentJob = null
            }
        }
    }

    fun runDownload() {
        val data = params.inputData
        // Missing input keys throw instead of completing the future; locationId is read first, so
        // an unknown location is cancelled before requestId and clientItem are checked.
        val locationId = data.getString("locationId") ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
        val model = Host.getInstance().model
        // A location removed since enqueue makes the run end as cancelled rather than failed.
        if (LocationInfoSource.find(locationId) == null) {
            // check and cancel job if no such location
            completer.setCancelled()
            return
        }
        val requestId = data.getString("requestId") ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
        val clientItem = data.getString("clientItem") ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String")
        val locationManager = model.locationManager
        val request = locationManager.createRequest(locationId, requestId)
        // For the home location with geolocation on, the location manager is asked for an updated
        // record and a load happens only if none comes back; every other location checks the store
        // directly.
        if ("#home" == locationId && locationManager.isGeoLocationEnabled) {
            locationManager.findUpdatedWeather(
                true,
                requestId,
                object : WeatherRecord.Callback {
                    override fun onResult(record : WeatherRecord?) {
                        if (record != null && record.isUpdated()) {
                            completer.set(Result.success())
                        } else {
                            loadWeather(locationId, requestId, clientItem)
                        }
                    }
                }
            )
            return
        }
        val record = WeatherLoader.getStore().findRecord(request)
        if (record != null && record.isUpdated()) {
            completer.set(Result.success())
            return
        }
        loadWeather(locationId, requestId, clientItem)

    }

    private fun loadWeather(locationId: String, requestId: String, clientItem: String) {
        val locationManager = Host.getInstance().model.locationManager
        val request = locationManager.createRequest(locationId, requestId)
        // A download already in flight for the same ids and name counts as success, so overlapping
        // runs do not start parallel downloads.
        val isLoading = WeatherLoader.isLoading(locationId, requestId, request.name)
        AppLog.info("WeatherDownloadWorker.loadWeather(), locationId=$locationId, requestId=$requestId, clientItem=$clientItem, loading=$isLoading")
        if (isLoading) {
            completer.set(Result.success())
            return
        }
        val backgroundMonitor = Host.getInstance().alarmSetup
        request.background = backgroundMonitor.isInBackground()
        // For example, clientItem "abc" is sent as "abc_w".
        request.clientItem = clientItem + "_w"
        val weatherRecord = WeatherLoader.getStore().findRecord(request)
        // fall back to the record's id when the request has no name
        var name = request.name
        name = if (name == null && weatherRecord != null) weatherRecord.request.key else name
        val status = Host.getInstance().appStatus
        // The delay applies only when all three hold: background limiting applies to this name,
        // the ongoing notification is active, and the screen is off. Otherwise downloadDelay is
        // left as the request had it.
        if (status.shouldLimitBackground(name)) {
            if (Host.getInstance().isOngoingNotificationActive) {
                val isScreenOff = !DeviceUtil.isScreenOn(applicationContext)
                AppLog.info("WeatherJobService.isScreenOff=$isScreenOff")
                if (isScreenOff) {
                    request.downloadDelay = status.getLongValue("limit_background_weather_delay_ms")
                    AppLog.info("WeatherJobService.downloadDelay=" + request.downloadDelay + ", clientItem=" + clientItem)
                }
            }
        }
        val b = WeatherTask(request)
        // Stored so that onStopped can cancel it.
        currentJob = b
        b.name = b.name + ", from WeatherJobService"
        b.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                b.onFinishSignal.remove(this)
                // A cancelled download returns without completing the future, for example after
                // onStopped cancels it.
                if (b.isCancelled) return
                onTaskFinished(b)
            }

        })
        b.start()
    }

    private fun onTaskFinished(b: Task) {
        AppLog.info("WeatherDownloadWorker.taskFinished(), Waiting for Host to finish work")
        Host.getInstance().runWhenReady {
            AppLog.info("WeatherDownloadWorker, Host.onWorkFinished()")
            // Checked again inside runWhenReady, and ahead of the error, so cancelled wins over
            // failure.
            if (b.isCancelled) {
                completer.setCancelled()
                return@runWhenReady
            }
            if (b.error != null) {
                completer.set(Result.failure())
                return@runWhenReady
            }
            AppLog.info("WeatherDownloadWorker, finish, success")
            completer.set(Result.success())
        }
    }

    companion object {

        /**
         * For example, resolvedId "abc" and requestId "current" give
         * "weather_download:abc/current", which serves as both the unique work name and a tag.
         */
        fun buildWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:$resolvedId/$requestId";
        }

        fun enqueueWeatherDownload(resolvedId: String, requestId: String, clientItem: String) {
            // An id that normalizes to an empty string, or that contains "#", is rejected, so only
            // resolved ids reach the queue.
            if (MiscUtils.equalsNullSafe(LocationUtil.normalizeId(resolvedId), "")) {
                throw IllegalArgumentException("locationId is an empty string")
            }
            require(!resolvedId.contains("#"))
            val wm = WorkManager.getInstance(Host.getInstance().context)
            val data = Data.Builder()
                .putString("locationId", resolvedId)
                .putString("requestId", requestId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The setting is in minutes and is converted to milliseconds; a value of 30 gives 30 *
            // 60 * 1000 = 1800000.
            val updateInterval = Host.getInstance().appStatus.getLongValue("job_controller_update_interval_minutes") * 60 * 1000
            val name =
                buildWorkName(resolvedId, requestId);
            val builder = PeriodicWorkRequest.Builder(
                WeatherDownloadWorker::class.java,
                updateInterval, TimeUnit.MILLISECONDS)
                .setInputData(data)
            builder.addTag("weather_download")
            builder.addTag(name)
            builder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000L, TimeUnit.MILLISECONDS)
            builder.setConstraints(constraints)
            val request = builder.build()
            MpLog.log("enqueue weather download, locationId=" + resolvedId + ", requestId=" + requestId + ", name=" + LocationInfoSource.get(resolvedId).name)
            // KEEP leaves any existing periodic work with this name untouched, so a new clientItem
            // or interval takes effect only after that work is cancelled.
            wm.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
        }

    }
}
