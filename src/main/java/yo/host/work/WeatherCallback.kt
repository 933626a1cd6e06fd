/*
 * Resolves one weather request for the home location after a geo update, completing a ManualTask
 * once the request is satisfied. onResult finishes at once when the found record is updated or a
 * matching load is already running. Otherwise it starts a background WeatherTask and finishes when
 * that task signals.
 */
package yo.host.work

import lib.core.AppLog
import mp.core.model.weather.data.WeatherLoader
import mp.core.model.weather.data.WeatherTask
import yo.lib.mp.model.weather.cache.WeatherRecord
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ManualTask
import yo.lib.mp.model.location.LocationManager

class WeatherCallback (private val requestId: String, private val task: ManualTask, private val locationManager: LocationManager, private val locationId: String) : WeatherRecord.Callback {
    /**
     * Called with the result of the weather record lookup.
     *
     * @param record found record or null
     */
    override fun onResult(record: WeatherRecord?) {
        if (LocationManager.DEBUG) {
            val text = if (record != null) "updated=" + record.isUpdated() + ", location=" + record.request.locationId else "null"
            AppLog.info("DownloadGeoLocationWorker, findUpdatedWeather, callback(), request=" + requestId + ", record: " + text)
            AppLog.info("request=" + requestId + ", good weather record not found, instantly update weather")
        }
        // An updated record means no download is needed, so the ManualTask is completed at once.
        if (record != null && record.isUpdated()) {
            // no more to do here
            task.done()
            return
        }
        val request = locationManager.createRequest(locationId, requestId)
        request.background = true
        request.clientItem = "geoJob_s"
        // A load already in progress counts as done; the task does not wait for that load to
        // finish.
        val isLoading = WeatherLoader.isLoading(locationId, requestId, request.name)
        if (isLoading) {
            task.done()
            return
        }

        val weatherTask = WeatherTask(request)
        weatherTask.name = weatherTask.name + ", from DownloadGeoLocationInfoWorker"
        weatherTask.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event?) {
                AppLog.info("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherTask.request)
                if (weatherTask.error != null) {
                    AppLog.info("error=" + weatherTask.error)
                }
                // The listener removes itself before done(), and done() runs whether or not the
                // download failed, because the error is only logged.
                weatherTask.onFinishSignal.remove(this)
                task.done()
            }

        })
        weatherTask.start()
    }

}
