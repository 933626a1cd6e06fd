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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.AppHost;
import yo.host.HostFixture;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationInfoCollection;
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
        try (FileOutputStream out = new FileOutputStream(new File(dir, "preview.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LandscapeInfo info = new LandscapeInfo("file://" + dir.getPath());
        info.setNew(true);
        info.setNotified(false);
        LandscapeInfoCollection.put(info);

        LocationInfoCollection.get(host.getModel().getLocationManager().getHomeId()).commit();
        NotificationManager manager = (NotificationManager) host.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        HostFixture.await(() -> shadowOf(manager).getNotification(31) != null);
        assertTrue(info.isNotified());
    }

    @Test
    public void weatherUpdateWorkerRefreshesHome() throws Exception {
        AppHost host = HostFixture.load();
        WeatherUpdateWorker worker = TestListenableWorkerBuilder.from(RuntimeEnvironment.getApplication(), WeatherUpdateWorker.class).build();
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        HostFixture.await(result::isDone);
        assertEquals(ListenableWorker.Result.success(), result.get());
        assertNotNull(WeatherManager.getCache().findRecord(host.getModel().getLocationManager().createRequest("#home", "forecast")));
    }
}
