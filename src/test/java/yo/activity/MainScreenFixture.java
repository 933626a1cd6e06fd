package yo.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.function.BooleanSupplier;

import mobile.app.view.GlView;
import mobile.app.view.stage.StageHost;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import rs.lib.gl.ui.HudButton;
import rs.lib.mp.display.Point;
import yo.host.HostFixture;
import yo.lib.gl.stage.PlayedGlThread;
import yo.lib.gl.stage.StageFixture;

/**
 * The main screen as the launcher opens it, the loaded host and the stand-in server behind it;
 * the test thread plays the GL thread, as the renderer's surface is not made under Robolectric,
 * and runs the events queued for it before each frame.
 */
public final class MainScreenFixture {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final MainFragment fragment;
    public final GlView glView;

    public MainScreenFixture() throws Exception {
        HostFixture.load(); // the Application's host, loaded once per process against the stand-in
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The fixture opens what the launcher would, so it fails early if the manifest's launcher
        // is another activity.
        assertTrue("the manifest's launcher is the main activity", launch != null
                && MainActivity.class.getName().equals(launch.getComponent().getClassName()));
        controller = Robolectric.buildActivity(MainActivity.class, launch);
        // Taken before setup() so the field holds the instance that setup drives through its
        // lifecycle.
        activity = controller.get();
        controller.setup();
        // glView is still null during these first two waits, so await() only idles the main
        // looper.
        await(() -> activity.getFragment() != null && activity.getFragment().getAppController() != null);
        fragment = activity.getFragment();
        await(() -> fragment.getAppController().getStageContext().glView.getParent() != null);
        glView = fragment.getAppController().getStageContext().glView;
        glView.renderer.onSurfaceCreated(null, null);
        // The stage is sized 480 x 800 px.
        glView.renderer.onSurfaceChanged(null, 480, 800);
        await(fragment::isAppReady);
    }

    public StageHost host() {
        return fragment.getAppController().getUi();
    }

    /**
     * One frame: the main thread's work, the animators a second on from now, a drawn frame.
     */
    public void frame() {
        // Runs main-thread work queued before the frame, so the stage sees it.
        shadowOf(Looper.getMainLooper()).idle();
        StageFixture.animateASecond();
        // Touches and other events queued for the GL thread run before the frame is drawn.
        PlayedGlThread.runQueued(glView);
        glView.renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 polls of 10 ms, about 5 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            if (glView != null) {
                frame();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertTrue("done in time", done.getAsBoolean());
    }

    /**
     * A touch as Android delivers it to the GL view, which queues it for the stage on its GL thread.
     */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down and event times are the same instant; metaState is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        glView.dispatchTouchEvent(event);
        // The event goes back to the pool after dispatch and must not be held.
        event.recycle();
        // The touch is only queued for the GL thread; this frame delivers it to the stage.
        frame();
    }

    /**
     * A tap on the button's middle.
     */
    public void tap(HudButton button) {
        // The middle in the button's own coordinates, mapped to screen coordinates for the touch.
        Point p = button.localToGlobal(new Point(button.getWidth() / 2, button.getHeight() / 2), new Point());
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }
}
