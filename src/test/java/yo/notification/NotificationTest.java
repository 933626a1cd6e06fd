/*
 * Three Robolectric tests run against the host that HostFixture.load sets up, each waiting on a
 * condition with HostFixture.await. The first adds a new, unannounced landscape and commits the
 * home location, then waits for a notification. The second downloads a location again after
 * storing an older landscape list for it, and checks the one delta the collection sends and how
 * the host files each landscape. The third runs WeatherUpdateWorker and looks for a cached
 * forecast for home.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.AppHost;
import yo.host.HostFixture;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationInfoDownloadTask;
import yo.lib.mp.model.location.LocationInfoRequest;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;

/**
 * H13: new landscapes of the home location are announced once, with their preview; the
 * weather-update worker refreshes the home weather from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    @Test
    public void newLandscapesAnnouncedOnce() throws Exception {
        AppHost host = HostFixture.load();
        File dir = new File(host.getContext().getFilesDir(), "mine/new1");
        dir.mkdirs();
        // An 8 by 8 bitmap is saved into the landscape's folder as its preview file, so the
        // announcement has a picture to show.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "preview.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The landscape's id is the file URL of the folder just written.
        LandscapeInfo info = new LandscapeInfo("file://" + dir.getPath());
        // New and not yet notified is the state the announcement looks for; the test expects the
        // notified flag to be set afterwards.
        info.setNew(true);
        info.setNotified(false);
        LandscapeInfoCollection.put(info);

        // Committing the home location's info is the step the test uses to set off the landscape
        // check.
        LocationInfoCollection.get(host.getModel().getLocationManager().getHomeId()).commit();
        NotificationManager manager = (NotificationManager) host.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        HostFixture.await(() -> shadowOf(manager).getNotification(31) != null);
        // Once the notification has appeared, the landscape must be marked as notified, which is
        // what keeps it from being announced a second time.
        assertTrue(info.isNotified());
    }

    @Test
    public void redownloadedLocationTellsItsNewAndUpdatedLandscapes() throws Exception {
        HostFixture.load();
        String showcase = "http://appdata.weather-app.example/showcase/landscapes/";
        // Los Angeles as the server gave it before: the fjord a version older, no alps
        String old = "{\"server\": {\"id\": \"gn:5368361\", \"landscapes\": {\"l\": [{\"id\": \"" + showcase + "fjord\", \"v\": \"1\"}]}}}";
        // The location is first added from the old JSON, and the stored instance then reads the
        // same JSON, so before the download the collection holds the old landscape list.
        LocationInfoCollection.add(GeoLocationInfo.fromJson(old));
        GeoLocationInfo known = LocationInfoCollection.get("gn:5368361");
        known.readJson(JsonHelper.parseJsonObject(old));
        List<LocationDelta> deltas = new ArrayList<>();
        // Collects the LocationDelta items of every collection change; the listener is removed
        // once the task finishes, so later changes are not counted.
        EventListener<Event> listener = e -> deltas.addAll(((LocationInfoCollection.Delta) ((DeltaEvent) e).getDelta()).items);
        LocationInfoCollection.onChange.add(listener);
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new LocationInfoRequest("gn:5368361"));
        task.start();
        HostFixture.await(task::isFinished);
        LocationInfoCollection.onChange.remove(listener);

        // The task's result must equal the location already in the collection.
        assertEquals(known, task.getLocationInfo());
        // One delta for the location, with two landscape changes: the fjord, whose version
        // differs, comes first and the alps, which the old list lacked, come second.
        assertEquals(1, deltas.size());
        List<LocationDelta.Change> changes = deltas.get(0).getChanges();
        assertEquals(2, changes.size());
        assertEquals(showcase + "fjord", changes.get(0).getId());
        assertEquals(showcase + "alps", changes.get(1).getId());
        // the host took them: the alps are new, the fjord is downloaded again
        assertTrue(LandscapeInfoCollection.get(showcase + "alps").isNew());
        assertTrue(LandscapeInfoCollection.get(showcase + "fjord").isRedownloadPending());
    }

    @Test
    public void weatherUpdateWorkerRefreshesHome() throws Exception {
        AppHost host = HostFixture.load();
        // TestListenableWorkerBuilder builds the worker directly, without WorkManager scheduling
        // it, and startWork runs it at once.
        WeatherUpdateWorker worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), WeatherUpdateWorker.class).build();
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        HostFixture.await(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());
        // The worker passes only if the weather cache now holds a record for a forecast request
        // made for "#home".
        assertNotNull(WeatherManager.getCache().findRecord(host.getModel().getLocationManager().createRequest("#home", "forecast")));
    }
}
