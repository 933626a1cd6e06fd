/*
 * Exercises YoStage on a StageFixture surface. It selects photo, bundled, server and missing
 * landscapes by id and checks their layout, clip, change events and texture release. It also
 * follows touches from the GL view to the stage, and the touch controller's drags, double taps,
 * pans and pinches. Touches go in through StageFixture.touch or a hand-built two-pointer
 * MotionEvent, each followed by a frame, so work posted to the main looper or queued for the GL
 * thread runs before the asserts. A missing id falls back to the sky only after the sky atlas is
 * loaded and init is called. tearDown resets AppLog.skipGlPause, which one test turns on.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import lib.core.AppLog;
import module.landscape.data.server.photo.ServerLandscapeDirs;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Rectangle;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YoStageTest {
    private StageFixture f;

    @Before
    public void setUp() throws Exception {
        f = new StageFixture();
    }

    @After
    public void tearDown() {
        AppLog.skipGlPause = false;
    }

    /**
     * All four fields are compared as one string, so a failure shows the whole rectangle at once.
     */
    private static void assertRect(Rectangle r, float x, float y, float w, float h) {
        assertEquals(x + "," + y + "," + w + "," + h, r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    @Test
    public void aLandscapeSelectedByIdIsLaidOutClippedAndAnnounced() throws Exception {
        String id = StageFixture.landscape("field", 800, 600, "{\"horizonLevel\": 300}");
        ArrayList<LandscapeChangeEvent> changes = new ArrayList<>();
        f.yostage.onLandscapeChange.add(e -> changes.add((LandscapeChangeEvent) e));

        f.run(new YoStageLandscapeSelectTask(f.yostage, id));
        Landscape photo = f.yostage.getLandscape();
        assertTrue(photo instanceof PhotoLandscape);
        assertEquals(id, photo.info.getId());
        // 800 x 600 fitted to the 400 wide stage: 300 high, in the middle of its 800
        assertEquals(300, photo.getHeight(), 0);
        // Fitting the 800 x 600 photo to the 400 x 800 stage: 600 * 400 / 800 = 300 high, and (800
        // - 300) / 2 = 250 from the top.
        assertEquals(250, photo.getY(), 0);
        // The clip matches the photo's band, so the stage above and below it is cut.
        assertRect(f.yostage.getClipRect(), 0, 250, 400, 300);
        assertEquals(1, changes.size());
        assertNull(changes.get(0).oldLandscape);
        assertSame(photo, changes.get(0).newLandscape);
        // it opens 5% zoomed in and eases back
        assertEquals(1.05f, photo.getView().getZoom(), 1e-6);
        // Steps the animators a second, so the zoom ease finishes without real time passing.
        StageFixture.animateASecond();
        assertEquals(1, photo.getView().getZoom(), 0);
        f.frame();
        Quad picture = (Quad) ((Container) photo.getView().content.getChildByNameOrNull("land")).getChildByNameOrNull("photo");
        // After a frame the photo's texture has a GL id, which is how its release is checked
        // later.
        assertNotEquals(0, picture.getTexture().getBaseTexture().getId());

        // no landscape there: the sky stands in, the whole stage, and the photo's texture is freed;
        // with the sky atlas loaded, its sun is the atlas's
        assertThrows(RuntimeException.class, f.yostage::init);
        f.run(f.yostage.getTextureController().skyAtlasTask);
        f.yostage.init();
        f.run(new YoStageLandscapeSelectTask(f.yostage, "missing"));
        Landscape sky = f.yostage.getLandscape();
        assertTrue(sky instanceof SkyLandscape);
        // The sky view's third child is taken as its sun quad; a width of 16 shows the texture
        // came from the atlas.
        assertEquals(16, ((Quad) sky.getView().content.getChildren().get(2)).getTexture().getWidth(), 0);
        assertRect(f.yostage.getClipRect(), 0, 0, 400, 800);
        assertSame(photo, changes.get(1).oldLandscape);
        assertTrue(photo.isDisposed());
        // Disposing the replaced photo frees its texture, so the GL id goes back to 0.
        assertEquals(0, picture.getTexture().getBaseTexture().getId());
    }

    @Test
    public void bundledAndServerLandscapesLoadByTheirIds() throws Exception {
        // bundled: from the app's assets
        f.run(new YoStageLandscapeSelectTask(f.yostage, LandscapeInfo.NATIVE_PREFIX + "village"));
        assertTrue(f.yostage.getLandscape() instanceof PhotoLandscape);
        assertEquals("Village", f.yostage.getLandscape().info.getManifest().getName());

        // a server landscape is downloaded from the stand-in into its folder, where it is read next time
        String fjord = "http://appdata.weather-app.example/showcase/landscapes/fjord";
        f.run(new YoStageLandscapeSelectTask(f.yostage, fjord));
        assertEquals("Fjord", f.yostage.getLandscape().info.getManifest().getName());
        File manifest = new File(ServerLandscapeDirs.getDirPath(), "fjord/" + LandscapeLoadTask.MANIFEST_FILE);
        // Overwriting the downloaded manifest and selecting the id again shows that the saved
        // folder is read and not downloaded a second time.
        Files.write(manifest.toPath(), "{\"name\": \"Kept\"}".getBytes(StandardCharsets.UTF_8));
        f.run(new YoStageLandscapeSelectTask(f.yostage, fjord));
        assertEquals("Kept", f.yostage.getLandscape().info.getManifest().getName());
    }

    @Test
    public void selectingRefusesInnerIdsAndSkipsNone() throws Exception {
        // An id starting with # is refused when the task is built, not when it runs.
        assertThrows(IllegalArgumentException.class, () -> new YoStageLandscapeSelectTask(f.yostage, "#sky"));
        // A null id runs to success and leaves the stage with no landscape.
        YoStageLandscapeSelectTask task = new YoStageLandscapeSelectTask(f.yostage, null);
        f.run(task);
        assertTrue(task.isSuccess());
        assertNull(f.yostage.getLandscape());
    }

    @Test
    public void touchCopiesReachTheGlThreadAndAPauseWaitsForARender() throws Exception {
        // The creation hook ran once, from the fixture's call to onSurfaceCreated.
        assertEquals(1, f.view.created);
        ArrayList<String> seen = new ArrayList<>();
        f.renderer.stage.getOnMotion().add(e -> seen.add(Thread.currentThread().getName() + " " + e.getX() + "," + e.getY()));
        ArrayList<Float> onTouch = new ArrayList<>();
        f.view.onTouch.add(e -> onTouch.add(e.getY()));
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 30, 40, 0);
        // The view reports the event on onTouch and queues its copy for the GL thread.
        f.view.onTouchEvent(event);
        // the platform recycles its event after dispatch; the GL thread has its copy
        event.recycle();
        // The copy waits in PlayedGlThread's queue until a frame runs it on this thread.
        f.await(() -> !seen.isEmpty());
        assertEquals("the thread that plays the GL thread", Thread.currentThread().getName() + " 30.0,40.0", seen.get(0));
        assertEquals("[40.0]", onTouch.toString());

        // With the GL pause skipped, onPause marks the view paused at once, but isSuperPause turns
        // true only after the next rendered frame.
        AppLog.skipGlPause = true;
        f.view.onPause();
        assertTrue(f.view.isPaused());
        assertFalse(f.view.isSuperPause);
        f.frame();
        assertTrue(f.view.isSuperPause);
        // Resume clears both flags.
        f.view.onResume();
        assertFalse(f.view.isPaused());
        assertFalse(f.view.isSuperPause);
    }

    @Test
    public void aHorizontalDragMovesTheTimeAndADoubleTapGoesLive() throws Exception {
        f.run(new YoStageLandscapeSelectTask(f.yostage, StageFixture.landscape("meadow", 400, 800, "{}")));
        YoStageTouchController controller = new YoStageTouchController(f.yostage);
        assertSame(f.view, controller.getGlView());
        controller.start();
        ArrayList<String> swipes = new ArrayList<>();
        controller.onHorizontalSwipeStart.add(e -> swipes.add("start"));
        controller.onHorizontalSwipeEnd.add(e -> swipes.add("end"));
        f.frame();
        // The time is read after a frame, so the drag below is the only thing that moves it.
        long before = f.momentModel.moment.getTime();

        // 200 pixels right: 200 / 1000 of 5 hours
        f.touch(MotionEvent.ACTION_DOWN, 100, 400);
        f.touch(MotionEvent.ACTION_MOVE, 150, 400);
        f.touch(MotionEvent.ACTION_MOVE, 300, 400);
        f.touch(MotionEvent.ACTION_UP, 300, 400);
        assertFalse(f.momentModel.moment.isLive());
        // The finger went from x 100 to 300, so 200 / 1000 of 5 hours is 1 hour, or 3600000 ms,
        // allowing one second either way.
        assertEquals(3600000, f.momentModel.moment.getTime() - before, 1000);
        assertEquals("[start, end]", swipes.toString());

        // a double tap whose touch is consumed leaves the time alone; else it goes live
        ArrayList<Boolean> consume = new ArrayList<>();
        consume.add(true);
        // The handler reads the consumed flag from the list, so the second pass can turn it off.
        controller.onDoubleTouch.add(e -> e.consumed = consume.get(0));
        // Pass 0 has its double tap consumed and the moment stays off live; pass 1 is not consumed
        // and the moment goes live.
        for (int pass = 0; pass < 2; pass++) {
            for (int tap = 0; tap < 2; tap++) {
                f.touch(MotionEvent.ACTION_DOWN, 200, 400);
                f.touch(MotionEvent.ACTION_UP, 200, 400);
            }
            assertEquals(pass == 1, f.momentModel.moment.isLive());
            consume.set(0, false);
            // A second of looper time separates the two passes' taps.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        controller.dispose();
    }

    /** Two fingers put down at y 300 and moved 50 down. */
    private void panTwoFingers() {
        f.touch(MotionEvent.ACTION_DOWN, 100, 300);
        f.frame();
        // The second finger goes down: POINTER_DOWN with pointer index 1 shifted into the action.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300);
        twoFingers(MotionEvent.ACTION_MOVE, 330);
        twoFingers(MotionEvent.ACTION_MOVE, 350);
        // Lifting pointer 1 and then the first finger ends the pan, after y has gone from 300 to
        // 350, which is 50 down.
        twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 350);
        f.touch(MotionEvent.ACTION_UP, 100, 350);
        f.frame();
    }

    private void twoFingers(int action, float y) {
        twoFingers(action, 100, 200, y);
    }

    /**
     * Builds a two-pointer event with ids 0 and 1 at x0 and x1 on the same y, and hands it to the
     * stage the way StageFixture.touch does, followed by a frame.
     */
    private void twoFingers(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        f.renderer.stage.handleTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0), 1000);
        f.frame();
    }

    @Test
    public void everyTwoFingerPanIsKeptInTheLandscapeInfo() throws Exception {
        f.run(new YoStageLandscapeSelectTask(f.yostage, StageFixture.landscape("valley", 400, 800, "{}")));
        Landscape landscape = f.yostage.getLandscape();
        StageFixture.animateASecond();
        // Zoom 2 about the middle of the 400 x 800 stage.
        landscape.getView().setZoom(2, 200, 400);
        int[] saved = new int[1];
        // Counts landscape info changes, one for each pan that is kept.
        landscape.info.onChange.add(e -> saved[0]++);
        YoStageTouchController controller = new YoStageTouchController(f.yostage);
        controller.start();
        f.frame();
        for (int pan = 1; pan <= 2; pan++) {
            panTwoFingers();
            // zoomed about the middle the view's top was at -400; each pan moves it 50 down
            assertEquals(-400 + 50 * pan, landscape.info.getOrientationInfo(1).transform.y, 1);
            assertEquals(pan, saved[0]);
        }

        // spreading two fingers zooms in, 10% a step at most, and the zoom is kept too
        int down = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        f.touch(MotionEvent.ACTION_DOWN, 100, 400);
        f.frame();
        for (int step = 0; step <= 4; step++) {
            // The fingers spread 20 pixels each side per step, from 200 apart to 360 apart. Each
            // step's growth is over 10% (240 / 200 = 1.2 at first), so with the cap the zoom
            // reaches 2 * 1.1^4, about 2.93.
            twoFingers(step == 0 ? down : MotionEvent.ACTION_MOVE, 100 - 20 * step, 300 + 20 * step, 400);
        }
        twoFingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 380, 400);
        f.touch(MotionEvent.ACTION_UP, 20, 400);
        f.frame();
        assertTrue(landscape.getView().getZoom() > 2.5f);
        // The kept scale equals the view's zoom.
        assertEquals(landscape.getView().getZoom(), landscape.info.getOrientationInfo(1).transform.scale, 1e-6);
        controller.dispose();
    }

    @Test
    public void aPanOverTheSkySignalsItsEnd() throws Exception {
        // the sky has no land, so no transform to keep
        f.run(f.yostage.getTextureController().skyAtlasTask);
        f.yostage.init();
        f.run(new YoStageLandscapeSelectTask(f.yostage, "missing"));
        // The sky view has no default transform, because there is no land to transform.
        assertNull(f.yostage.getLandscape().getView().defaultTransform);
        YoStageTouchController controller = new YoStageTouchController(f.yostage);
        controller.start();
        ArrayList<Boolean> transforming = new ArrayList<>();
        // Records the flag at each change; one pan should give true and then false.
        controller.onLandscapeTransformingChange.add(e -> transforming.add(controller.isLandscapeTransforming()));
        f.frame();
        panTwoFingers();
        assertEquals("[true, false]", transforming.toString());
        controller.dispose();
    }
}
