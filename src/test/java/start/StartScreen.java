/*
 * Drives the app's launch under Robolectric with native graphics on a 360 by 640 dp xhdpi screen.
 * run builds the intent, sets up MainActivity and waits for the fragment's app controller and GL
 * view. It then sizes the GL surface by hand, waits for isAppReady, plays frames and captures the
 * screen. Every wait goes through frame, so main-thread and GL-thread work interleave on the one
 * test thread. show lays out and draws the decor view, and the two dump overloads recurse through
 * views and display objects to build the printed tree.
 */
package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mobile.app.view.GlView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import rs.lib.animator.Animator;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.text.TextField;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.host.HostFixture;
import yo.lib.gl.stage.PlayedGlThread;
import yo.lib.gl.stage.landscape.Landscape;

/**
 * Not a test (surefire leaves it out): {@link Start} runs it. It launches the manifest's launcher
 * activity with the intent the settings give (start.action, start.data, start.extras as
 * "key=value,..." where true/false and whole numbers are typed), plays the GL thread, lets the app
 * load and draw, then prints the view tree (with the stage's display tree under the GL view) and
 * writes the screen as a PNG into start.out (target/start). An activity the main screen opens on
 * its way is launched and written too; the result it finishes with goes back to the main activity,
 * whose screen is then written again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    /**
     * 720 by 1280 pixels is 360 by 640 dp at xhdpi's factor of 2, so the captured bitmap matches
     * the configured screen.
     */
    private static final int WIDTH = 720;
    private static final int HEIGHT = 1280;
    /**
     * This stays null until run finds the view. Until then, frame only advances the main looper.
     */
    private GlView glView;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HostFixture.connectNetwork();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Entries are split on commas and trimmed. Entries without "=", or starting with it, are
        // skipped, and an empty setting yields one empty entry that is also skipped. For example,
        // "tab=2, debug=true" puts an int 2 and a boolean true.
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            int eq = extra.indexOf('=');
            if (eq > 0) {
                putExtra(intent, extra.substring(0, eq).trim(), extra.substring(eq + 1).trim());
            }
        }
        // setup takes the activity through create, start and resume. The fragment and its
        // controller may only appear on later looper turns, which is why the code waits for them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> activity.getFragment() != null && activity.getFragment().getAppController() != null);
        MainFragment fragment = activity.getFragment();
        await(() -> fragment.getAppController().getStageContext().glView.getParent() != null);
        glView = fragment.getAppController().getStageContext().glView;
        // The surface callbacks are called directly with null GL arguments because no GL thread
        // exists. This happens before waiting for isAppReady.
        glView.renderer.onSurfaceCreated(null, null);
        glView.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
        await(fragment::isAppReady);
        play();
        show(activity);

        // Robolectric records started activities instead of launching them. Only one from this
        // app's own package is built here, and any other is ignored.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(context.getPackageName())) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(type, next).setup().get();
            // This advances two seconds of main-looper time in 20 ms steps. No GL frames are drawn
            // while the opened activity settles.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            }
            show(opened);
            if (opened.isFinishing() && shadowOf(opened).getResultIntent() != null) {
                // The result goes back only if the opened activity finished with a result intent.
                // MainActivity then gets two more seconds of frames and is captured again under
                // the same file name.
                shadowOf(activity).receiveResult(next, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
                play();
                show(activity);
            }
        }
    }

    private static void putExtra(Intent intent, String key, String value) {
        // Only exact "true" and "false" become booleans. At most nine digits stay below
        // Integer.MAX_VALUE, so parseInt cannot overflow. "10000000000" or "1.5" stay strings.
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d{1,9}")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    /**
     * Two seconds of frames.
     */
    private void play() throws InterruptedException {
        // 100 frames of 20 ms each. The sleeps keep the wall clock, which the animators read,
        // moving at roughly the same pace.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            frame();
        }
    }

    /**
     * The main thread's work, its clock 20 ms on, and a drawn frame.
     */
    private void frame() {
        // Runs main-thread work that falls due within 20 ms of looper time. Animators are stepped
        // with wall-clock time instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        if (glView != null) {
            Animator.stepAll(System.currentTimeMillis());
            PlayedGlThread.runQueued(glView);
            glView.renderer.onDrawFrame(null);
            // Idling again lets main-thread work posted during the frame run before the next step.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of a 10 ms sleep and a 20 ms frame, about ten seconds of wall time,
        // before the assertion fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            frame();
        }
        assertTrue("the main screen loaded in time", done.getAsBoolean());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly the screen size makes the decor view fill the whole
        // bitmap when drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        StringBuilder tree = new StringBuilder(activity.getClass().getName()).append('\n');
        dump(root, "  ", tree);
        System.out.println(tree);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The name comes from the activity class, so a second show of the same activity overwrites
        // its earlier PNG.
        File file = new File(System.getProperty("start.out", "target/start"), activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png.toByteArray());
        System.out.println("screen: " + file.getAbsolutePath());
    }

    private static void dump(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // getResourceEntryName throws for ids with no resource entry, and those fall back to
            // the bare number.
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            out.append(" (hidden)");
        }
        out.append('\n');
        if (view instanceof GlView) {
            // The GL view's stage tree is printed one level deeper, right under the GL view
            // itself.
            dump(((GlView) view).renderer.getStage(), indent + "  ", out);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * The stage's display objects, drawn by GL (whose calls do nothing under Robolectric).
     */
    private static void dump(DisplayObject dob, String indent, StringBuilder out) {
        // Each display object prints as its toString. Text and landscape ids are added where
        // present.
        out.append(indent).append(dob);
        if (dob instanceof TextField) {
            out.append(" \"").append(((TextField) dob).getText()).append('"');
        }
        if (dob instanceof Landscape && ((Landscape) dob).info != null) {
            out.append(" (").append(((Landscape) dob).info.getId()).append(')');
        }
        if (!dob.isVisible()) {
            out.append(" (hidden)");
        }
        out.append('\n');
        if (dob instanceof Container) {
            for (DisplayObject child : ((Container) dob).getChildren()) {
                dump(child, indent + "  ", out);
            }
        }
    }
}
