/*
 * Hosts ScreenFragment in a Robolectric FragmentActivity and feeds it activity and permission
 * results as the framework would, checking that ActivityResultController and
 * PermissionUiController route each to the right callback. The fragment forwards every activity
 * result, with one extra argument, and forwards permission results only for codes the permission
 * controller owns. Results go in through the shadow activity, and the main looper is idled before
 * callbacks are checked.
 */
package app.styles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import kit.android.AppContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The fragment hands results on to the controllers the way the app's screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllersTest {
    private static final String CAMERA = "android.permission.CAMERA";

    public static class ScreenFragment extends Fragment {
        /**
         * Each fragment owns its controllers; the permission controller is given the fragment to
         * issue requests through.
         */
        final ActivityResultController results = new ActivityResultController();
        final PermissionUiController permissions = new PermissionUiController(this);

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The trailing true is passed on and reaches callbacks as args[0].
            results.handleResult(requestCode, resultCode, data, true);
        }

        @Override
        public void onRequestPermissionsResult(int code, String[] names, int[] grantResults) {
            // Codes the controller does not own are ignored.
            if (permissions.isOwnRequestCode(code)) {
                permissions.onRequestPermissionsResult(code, names, grantResults);
            }
        }
    }

    private FragmentActivity activity;
    private ScreenFragment fragment;

    @Before
    public void setUp() {
        AppContext.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new ScreenFragment();
        // commitNow attaches the fragment at once, so it can launch intents straight away.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "screen").commitNow();
    }

    @Test
    public void resultReachesTheCallbackRegisteredForItsCode() {
        ArrayList<ActivityResultController.ActivityResult> settings = new ArrayList<>();
        ArrayList<ActivityResultController.ActivityResult> once = new ArrayList<>();
        // Callbacks are registered per request code.
        fragment.results.register(21, settings::add);
        Intent edit = new Intent("edit");
        fragment.results.launchForResult(21, fragment, edit);
        Intent picked = new Intent("picked");
        // The shadow matches the result to the started intent and delivers it back to the
        // fragment.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, settings.size());
        assertEquals(21, settings.get(0).requestCode);
        assertTrue(settings.get(0).ok);
        assertSame(picked, settings.get(0).data);
        assertEquals(true, settings.get(0).args[0]);

        // the default code goes to one-shot listeners; an unknown code is left to the caller
        fragment.results.onResult.addOnce(once::add);
        Intent search = new Intent("search");
        // Launched without a code; the result must reach the one-shot listener.
        fragment.results.launch(fragment, search);
        shadowOf(activity).receiveResult(search, Activity.RESULT_CANCELED, null);
        assertEquals(1, once.size());
        assertFalse(once.get(0).ok);
        // Reported as handled, yet the one-shot listener is not called a second time.
        assertTrue(fragment.results.handleResult(0x11, Activity.RESULT_OK, null));
        assertEquals(1, once.size());
        // An unregistered code returns false and leaves the registered callback untouched.
        assertFalse(fragment.results.handleResult(5, Activity.RESULT_OK, null));
        assertEquals(1, settings.size());
    }

    @Test
    public void grantedAndDeniedPermissionsReachTheCallback() {
        ArrayList<int[]> location = new ArrayList<>();
        ArrayList<int[]> camera = new ArrayList<>();
        fragment.permissions.registerCallback(123, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                location.add(grantResults);
            }
        });
        fragment.permissions.requestPermissions(123, new String[]{"android.permission.ACCESS_FINE_LOCATION"});
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, asked.requestedPermissions);
        // Delivered to the activity with the recorded code, which must reach the fragment and the
        // callback registered for 123.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, location.size());
        assertArrayEquals(new int[]{PackageManager.PERMISSION_DENIED}, location.get(0));

        // With the permission already granted, the callback is expected to run at once, before any
        // result is delivered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        fragment.permissions.request(2, new String[]{CAMERA}, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                camera.add(grantResults);
            }
        });
        assertEquals(1, camera.size());
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, camera.get(0));
        // Nothing is left pending for code 2 afterwards.
        assertFalse(fragment.permissions.isRequestPending(2));
    }
}
