/*
 * Tests the daily purge over the loaded host. A downloaded landscape directory unknown to
 * LandscapeInfoCollection and a file with an old usage time are deleted, while a directory whose
 * landscape id the collection knows stays. A second purge right after the first keeps a recreated
 * unused directory, because the next purge time was pushed past now.
 */
package yo.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import module.landscape.data.server.photo.ServerLandscapeDirs;
import rs.lib.mp.time.TimeUtil;
import yo.host.startup.prefs.Prefs;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;

/**
 * H12: once a day the downloaded landscapes that nothing uses or knows are deleted, and the
 * expired app-data files.
 */
@RunWith(RobolectricTestRunner.class)
public class AppdataPurgerTest {
    @Test
    public void purgesUnusedLandscapesOnceADay() throws Exception {
        HostFixture.load();
        File dir = new File(ServerLandscapeDirs.getDirPath());
        File unused = new File(dir, "unused1");
        File known = new File(dir, "known1");
        unused.mkdirs();
        known.mkdirs();
        // Registering the id makes known1 a known landscape that the purge keeps.
        LandscapeInfoCollection.put(new LandscapeInfo(ServerLandscapeDirs.toLandscapeId("known1")));
        File texture = new File(dir.getParentFile(), "old.png");
        texture.createNewFile();
        // The file's usage time is one millisecond before now.
        kit.android.AppContext.getInstance().getContext().getSharedPreferences("appdata_usage", 0).edit()
                .putLong(texture.getPath(), TimeUtil.now() - 1).commit();
        // A purge time of 0 makes the first run due at once.
        Prefs.setPurgeTime(0L);

        new AppdataPurger().onPurgeTime();
        HostFixture.await(() -> !unused.exists() && !texture.exists());
        assertTrue(known.exists());

        // not again within the day
        unused.mkdirs();
        new AppdataPurger().onPurgeTime();
        HostFixture.await(() -> true);
        assertTrue(unused.exists());
        // After a purge the next purge time lies after now.
        assertFalse(Prefs.getPurgeTime() <= TimeUtil.now());
    }
}
