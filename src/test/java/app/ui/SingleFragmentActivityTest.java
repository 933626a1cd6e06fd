/*
 * Exercises SingleFragmentActivity with a host that builds a bare container and a fragment showing
 * a text view. The host's resources wait on a ManualTask each test finishes by hand: until it is
 * done the activity is not ready and shows nothing; afterwards the fragment's view fills the
 * container. Static fields carry the task and the restore flag into the activity and fragment,
 * which Robolectric creates by class; setUp resets both and tearDown clears the resource error.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import kit.android.AppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import rs.lib.mp.AsyncResources;
import rs.lib.mp.task.ManualTask;

@RunWith(RobolectricTestRunner.class)
public class SingleFragmentActivityTest {
    /**
     * Used both as the container's view id and as the id the activity is told to fill.
     */
    static final int CONTAINER = 0x100;
    /**
     * Static because Robolectric creates HostActivity through its no-argument constructor.
     */
    static ManualTask loadTask;
    /**
     * Read by each ShownFragment's canRestore, so a test can flip it before recreation.
     */
    static boolean restorable;

    public static class HostActivity extends SingleFragmentActivity<ShownFragment> {
        ShownFragment fragmentAtCreate;

        public HostActivity() {
            super(new AsyncResources(loadTask), CONTAINER);
        }

        @Override
        protected void doCreate(Bundle savedInstanceState) {
            // Captures whatever fragment exists when doCreate runs, showing whether a restored one
            // was kept.
            fragmentAtCreate = getFragment();
            FrameLayout container = new FrameLayout(this);
            // Must match the id passed to super, or the fragment has nowhere to go.
            container.setId(CONTAINER);
            setContentView(container);
        }

        @Override
        protected ShownFragment doCreateFragment(Bundle savedInstanceState) {
            return new ShownFragment();
        }
    }

    public static class ShownFragment extends BaseFragment {
        @Override
        public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView view = new TextView(getContext());
            view.setText("shown");
            return view;
        }

        @Override
        protected boolean canRestore() {
            return restorable;
        }
    }

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        loadTask = new ManualTask();
        restorable = true;
    }

    @After
    public void tearDown() {
        AppContext.resourceError = null;
    }

    @Test
    public void showsItsFragmentOnceResourcesAreReady() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        HostActivity activity = controller.get();
        assertFalse(activity.isReady());
        assertNull(activity.getFragment());
        assertNull(activity.findViewById(CONTAINER));

        // Finishing the task and idling lets the activity complete setup and add the fragment.
        loadTask.done();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isReady());
        ViewGroup container = activity.findViewById(CONTAINER);
        TextView shown = (TextView) container.getChildAt(0);
        assertEquals("shown", shown.getText().toString());
        assertEquals(activity.getFragment().getView(), shown);
        controller.destroy();
    }

    @Test
    public void aRestoredFragmentThatRefusesIsRemovedAndNotKept() {
        // Done before the activity exists, so setup finds resources ready.
        loadTask.start();
        loadTask.done();
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        // Changed after the first fragment exists, so the one restored on recreate refuses.
        restorable = false;

        controller.recreate();

        // The refused fragment is not handed to doCreate; a fresh one is shown after the looper
        // idles.
        assertNull(controller.get().fragmentAtCreate);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = controller.get().findViewById(CONTAINER);
        assertEquals(controller.get().getFragment().getView(), container.getChildAt(0));
        controller.destroy();
    }

    @Test
    public void missingResourceShowsDialogInsteadOfTheScreen() {
        // Set before creation, so the activity shows a dialog and never fills its container.
        AppContext.resourceError = "water.glsl";
        loadTask.start();
        loadTask.done();
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        assertNull(activity.findViewById(CONTAINER));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
