package yo.lib.gl.stage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import okhttp3.OkHttpClient;
import org.robolectric.RuntimeEnvironment;
import rs.lib.animator.Animator;
import rs.lib.gl.GlRenderer;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.mp.model.location.Fixtures;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationManager;

/**
 * A stage on a GL surface over Oxford's moment, its weather from the stand-in server, as the
 * stage screen puts them together; the test thread plays the GL thread.
 */
public final class StageFixture {
    /**
     * Counts the surface creations instead of doing the view's own work on them, so tests can
     * check the surface was created exactly once.
     */
    public static final class Surface extends YoGLSurfaceView {
        public int created;

        public Surface(Context context) {
            super(context);
        }

        @Override
        protected void doGlSurfaceCreated() {
            created++;
        }
    }

    public final Surface view;
    public final GlRenderer renderer;
    public final MomentModel momentModel;
    public final YoStage yostage;

    public StageFixture() throws Exception {
        Fixtures.serve();
        // Set only when absent, so a client set up earlier in the same process is kept.
        if (HttpClientHolder.client == null) {
            HttpClientHolder.client = new OkHttpClient(); // as the host sets it up
        }
        Fixtures.oxford();
        Location location = new Location(new LocationManager());
        location.select("gn:2640729");
        // Waits for the weather before the moment model is built, so the model starts with weather
        // to apply.
        Fixtures.await(location.data.weather::isAvailable);
        momentModel = new MomentModel(location);
        view = new Surface(RuntimeEnvironment.getApplication());
        renderer = view.renderer;
        // Drives the renderer by hand, with no GL objects and a 400 x 800 surface. The stage is
        // sized to match below.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 800);
        yostage = new YoStage(momentModel, renderer, null);
        yostage.setSize(400, 800);
        renderer.stage.addChild(yostage);
    }

    /**
     * Local time in Oxford, at the hour of 21 June 2024.
     */
    public static long june21(int hour) {
        // Counts the local wall time as if it were UTC, which gives the local-time millis the
        // moment model takes. Hour 12 gives local noon, not noon UTC.
        return LocalDateTime.of(2024, 6, 21, hour, 0).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    /**
     * A landscape folder with a picture of the size and the manifest; its id.
     */
    public static String landscape(String name, int width, int height, String manifest) throws Exception {
        // mkdirs leaves an existing folder as it is, so a second call with the same name
        // overwrites its manifest and picture.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test/" + name);
        dir.mkdirs();
        Files.write(new File(dir, LandscapeLoadTask.MANIFEST_FILE).toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff406020);
        try (FileOutputStream out = new FileOutputStream(new File(dir, LandscapeLoadTask.PHOTO_FILE))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The id is the folder's file URL.
        return "file://" + dir.getAbsolutePath();
    }

    /**
     * Moves the moment to the local time and applies it, with the weather clear and calm but for
     * the wind given.
     */
    public void setMoment(long local, float windSpeed, float windDirection) {
        // Clears precipitation and cloud, so the light depends only on the time and the wind
        // given.
        momentModel.weather.conditions.condition.precipitation = null;
        momentModel.weather.cloudCover.amount = 0;
        momentModel.weather.wind.speed.setValue(windSpeed);
        momentModel.weather.wind.direction.setValue(windDirection);
        // The change event lets the location's listeners take up the edited weather. The stage
        // model is applied last, so it sees both the weather and the new time.
        momentModel.location.onChange.dispatch(rs.lib.mp.event.Event.create());
        momentModel.setInstantLocalTimeMs(local);
        yostage.getStageModel().apply();
    }

    /**
     * Runs the task to its end, drawing frames meanwhile.
     */
    public void run(Task task) throws InterruptedException {
        task.start();
        await(task::isFinished);
    }

    /**
     * Steps the running animators a second on. An animator counts its time from its first step,
     * and a task that ends on the main thread after a frame's drawing leaves the one that it
     * started unstepped: it is stepped to now first, so that it counts from now.
     */
    public static void animateASecond() {
        long now = System.currentTimeMillis();
        // Without this step, the first step would come at now + 1000 and start the count there,
        // moving nothing.
        Animator.stepAll(now);
        Animator.stepAll(now + 1000);
    }

    public void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep and a frame, so at least 5 s before giving up.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            frame();
        }
        // Checked after the loop, so a timeout fails here instead of returning as if done.
        assertTrue("done in time", done.getAsBoolean());
    }

    public void frame() {
        // Runs main-thread work posted since the last frame, such as a task's end, before the
        // draw.
        shadowOf(Looper.getMainLooper()).idle();
        // GL events run before the frame, as the GL thread runs them.
        PlayedGlThread.runQueued(view);
        renderer.onDrawFrame(null);
        // Runs what the draw posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A touch handed to the stage as the GL thread does; all at one time, so no drag speed is left.
     */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, so no drag speed is left.
        renderer.stage.handleTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0), 1000);
    }
}
