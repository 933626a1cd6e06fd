/*
 * Tests the water effect on a fresh StageFixture stage under native graphics. A lake landscape's
 * manifest becomes water settings and a GL-ready layer, and opening it fetches the wave frames
 * into app data. The dynamic wind model wanders around the weather's wind speed on the main
 * looper's clock. An app-data texture download either succeeds or keeps waiting after an error
 * until it is cancelled.
 */
package yo.lib.gl.effects.water.real;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import core.gl.display.Texture;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import rs.lib.mp.display.Container;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.StageFixture;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.WaterManifest;
import yo.lib.gl.stage.util.AppdataTextureDownloadTask;
import yo.lib.gl.stage.util.DynamicWindModel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterTest {
    private StageFixture f;

    @Before
    public void setUp() throws Exception {
        f = new StageFixture();
    }

    @Test
    public void aLakeReadsItsWaterFromTheManifestAndLoadsItsWavesFromTheServer() throws Exception {
        // The manifest sets a near water type, a colour, a horizon at 300 of the 600 pixels, a
        // camera 5 m up and a reflection share.
        f.run(new YoStageLandscapeSelectTask(f.yostage, StageFixture.landscape("lake", 800, 600,
                "{\"horizonLevel\": 300, \"water\": {\"type\": \"near\", \"color\": \"#336699\", \"horizonLevel\": 300,"
                        + " \"cameraAltitudeMeters\": 5, \"reflectionPercent\": 0.5}}")));
        Landscape lake = f.yostage.getLandscape();
        WaterManifest water = lake.info.getManifest().getWater();
        // camY 2 and 2.5 units to meters agree with the 5 m camera altitude: 5 / 2.5 = 2.
        assertEquals(2, water.getCamY(), 1e-6);
        assertEquals(2.5f, water.getUnitsToMeters(), 0);
        assertEquals("assets://water/textures/normal0.png", water.getNormals());
        // The colour #336699 as fractions of 255: 0x33 = 51 gives 0.2, 0x66 = 102 gives 0.4, 0x99
        // = 153 gives 0.6, with alpha 1.
        assertArrayEquals(new float[]{0.2f, 0.4f, 0.6f, 1}, water.getColor(), 1e-6f);
        // the layer is made on the stage: its horizon halfway down the 600 pixels looks level
        WaterLayer layer = (WaterLayer) ((Container) lake.getView().content.getChildByNameOrNull("land")).getChildByNameOrNull("waterLayer");
        assertTrue(layer.isGlInitialized());
        assertEquals(1, water.getDirZ(), 1e-6);
        assertEquals(0, water.getAngleX(), 1e-4);
        assertEquals(Arrays.asList("USE_REAL_REFLECTION", "NO_MASK"), water.getDefs());
        f.frame();

        // opening it fetched the 64 frames of its waves
        File frames = new File(RuntimeEnvironment.getApplication().getFilesDir(), "appdata/water/anim_0");
        // Waits for the last frame, anim63, then checks that the folder holds exactly 64 entries.
        f.await(() -> new File(frames, "anim63.png").exists());
        assertEquals(64, frames.list().length);
    }

    @Test
    public void gustsStayWithinTheirRadiusAndFollowTheWeather() throws Exception {
        // Midday, with a wind speed of 5 from direction 90 and the weather otherwise clear and
        // calm.
        f.setMoment(StageFixture.june21(12), 5, 90);
        DynamicWindModel wind = new DynamicWindModel();
        int[] changes = new int[1];
        // Counts change events; over the 40 ticks below, 39 are expected.
        wind.onChange.add(e -> changes[0]++);
        wind.setStageModel(f.yostage.getStageModel());
        wind.setPlay(true);
        ArrayList<Float> speeds = new ArrayList<>();
        // the generator's legs run on the looper's clock: 8 s go by at 5 ticks a second
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            speeds.add(wind.getSpeed());
        }
        // 20% of 5 either way, and moving towards random speeds in that range
        for (float speed : speeds) {
            assertTrue(speeds.toString(), speed >= 4 && speed <= 6);
        }
        assertTrue(speeds.toString(), speeds.stream().anyMatch(speed -> speed != 5));
        assertEquals(39, changes[0]);

        // Raising the weather's wind to 10 and drawing a frame makes the model report exactly 10,
        // with no gust offset left.
        f.setMoment(StageFixture.june21(12), 10, 90);
        f.frame();
        assertEquals(10, wind.getSpeed(), 0);
        wind.dispose();
    }

    @Test
    public void anAppdataTextureComesFromTheServerOrWaitsForARetry() throws Exception {
        Texture texture = new Texture(f.renderer.getTextureCache());
        // The path is relative to app data; on success the file lands in
        // filesDir/appdata/textures/placeholder.png.
        Task task = new AppdataTextureDownloadTask.Builder(texture, "textures/placeholder.png").create();
        f.run(task);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        // The served placeholder image is 4 pixels wide.
        assertEquals(4, texture.getWidth(), 0);
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "appdata/textures/placeholder.png").isFile());

        Task missing = new AppdataTextureDownloadTask.Builder(new Texture(f.renderer.getTextureCache()), "textures/none.png").create();
        missing.start();
        // A missing file sets an error, yet the task stays unfinished and waits for a retry; only
        // cancel ends it.
        f.await(() -> missing.getError() != null);
        assertFalse(missing.isFinished());
        missing.cancel();
        assertTrue(missing.isCancelled());
    }
}
