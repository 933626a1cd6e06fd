/*
 * Runs WeatherDownloadWorker directly through WorkManager's test builder, with input data naming a
 * location id, a request id and a client item. It checks that the worker succeeds and that the
 * weather cache then holds a record with JSON. The host is loaded first so the worker finds the
 * app's model. The record is looked up with a request the location manager builds from the same id
 * and request id.
 */
package yo.host.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.AppHost;
import yo.host.HostFixture;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.cache.WeatherRecord;

/**
 * H8: the background weather worker loads the app, downloads the weather from the stand-in and
 * stores the record.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDownloadWorkerTest {
    @Test
    public void workerStoresRecordFromStandIn() throws Exception {
        AppHost host = HostFixture.load();
        Data input = new Data.Builder().putString("locationId", "gn:2643743").putString("requestId", "current")
                .putString("clientItem", "test").build();
        // Checks the premise first, so that a missing location shows up as a fixture failure
        // rather than as a worker failure.
        yo.lib.mp.model.location.GeoLocationInfo london = yo.lib.mp.model.location.LocationInfoCollection.find("gn:2643743");
        assertNotNull("London is one of the demo locations", london);
        WeatherDownloadWorker worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), WeatherDownloadWorker.class)
                .setInputData(input).build();
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // startWork returns a future; its done state is polled before get(), so get() does not
        // block.
        HostFixture.await(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());
        // The key is built from the same location id and request id as the worker's input, so a
        // hit shows the record was stored under that request.
        WeatherRecord record = WeatherManager.getCache().findRecord(
                host.getModel().getLocationManager().createRequest("gn:2643743", "current"));
        assertNotNull(record);
        assertNotNull(record.getJson());
    }
}
