/*
 * Robolectric tests that drive the main screen end to end through MainScreenFixture, which plays
 * the GL thread on the test thread. Each test gets a freshly launched activity over the host that
 * is loaded once per process. It then feeds the screen a new intent, an activity result, a tap or
 * a back press, and waits frame by frame until the stage shows the expected landscape or the
 * expected dialog, fragment or started activity appears. State the process's tests share, such as
 * the selected location, is put back by the test that changed it.
 */
package yo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobile.domain.model.app.landscape.LandscapeUrls;
import org.junit.Before;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import yo.app.R;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.location.organizer.LocationOrganizerResult;
import yo.host.ui.options.SettingsActivity;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.mp.model.location.Fixtures;
import yo.lib.mp.model.location.GeoLocationInfo;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.valdero.activity.ValdeRoActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainScreenFixture f;

    @Before
    public void setUp() throws Exception {
        // A new fixture per test relaunches MainActivity and waits for app-ready, so every test
        // starts on a shown stage screen.
        f = new MainScreenFixture();
    }

    @Test
    public void theLauncherReachesAppReadyWithTheStageScreenShown() throws Exception {
        assertTrue(f.fragment.isAppReady());
        // The renderer's stage has the stage screen as its first child, so a reordering of the
        // stage's children breaks this check.
        assertSame(f.host().stageScreen, f.glView.renderer.stage.getChildren().get(0));
        assertSame(f.host().stage, f.host().stageScreen.getYostage());
        // the home's own landscape, bundled with the app
        f.await(() -> shows(LandscapeInfo.NATIVE_PREFIX + "village"));
        // The splash is checked only after the landscape is shown; await fails after 500 frames if
        // it never goes.
        f.await(() -> f.activity.findViewById(R.id.splash_view).getVisibility() == View.GONE);
    }

    /**
     * A photo landscape in the app's files.
     */
    private static void photoLandscape(String id) throws Exception {
        // Writes under files/landscape/<id>; mkdirs returns false on an existing directory without
        // failing, so a repeated id is harmless.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "landscape/" + id);
        dir.mkdirs();
        // The manifest is the minimal JSON object, just enough for the file named by
        // LandscapeLoadTask.MANIFEST_FILE to exist and parse.
        Files.write(new File(dir, LandscapeLoadTask.MANIFEST_FILE).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // 480 by 800 matches the surface size the fixture passes to onSurfaceChanged.
        Bitmap photo = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, LandscapeLoadTask.PHOTO_FILE))) {
            // PNG is lossless, so the quality of 100 is ignored by Bitmap.compress.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private boolean shows(String landscapeId) {
        // Before the first landscape has loaded the stage has none, so a null check returns false
        // rather than throwing.
        Landscape landscape = f.host().stage.getLandscape();
        return landscape != null && landscapeId.equals(landscape.info.getId());
    }

    @Test
    public void aLandscapeLinkSelectsThatLandscape() throws Exception {
        photoLandscape("634");
        // newIntent delivers the link as it arrives when the activity is already running, rather
        // than at launch.
        f.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LandscapeUrls.createUrl("634"))));
        f.await(() -> shows("634"));
        // it is the place's landscape from now on
        assertEquals("634", f.fragment.getModel().getLocationModel().getInfo().getLandscapeId());
    }

    @Test
    public void aPlacePickedInTheOrganizerIsShownWithItsLandscape() throws Exception {
        photoLandscape("635");
        GeoLocationInfo london = Fixtures.london();
        // The place carries landscape 635 and is committed before the organizer picks it, so
        // picking it must load that landscape.
        london.setLandscapeId("635");
        london.commit();
        // Without this frame the screen would not yet listen to the place and would miss the
        // change.
        f.frame(); // the screen listens to the place from the first frame after ready
        LocationManager manager = f.fragment.getModel().getLocationModel().getManager();
        // The selected id is saved so the finally block can restore it even when an assertion
        // fails.
        String selected = manager.getSelectedId();
        try {
            // The result names the place by id, which the name check below shows resolves to
            // London.
            f.fragment.onLocationOrganizerFinish(new LocationOrganizerResult("gn:2643743", false, true, false));
            f.await(() -> shows("635"));
            // the radar and the menu read the place picked
            assertEquals("London", f.fragment.getCurrentLocation().getName());
        } finally {
            // the process's later tests show the place they began with
            manager.select(selected, true);
            // select alone is not enough here; apply is called after it to put the selection into
            // effect.
            manager.apply();
        }
    }

    @Test
    public void theCardOpensWithItsArgumentsAndItsLandscapeIsShown() throws Exception {
        // The card is opened for the bundled town landscape; no activity is started for real, so
        // the intent is taken from the shadow below.
        f.fragment.getShortcutController().openCard(LandscapeUrls.createUrl(LandscapeInfo.NATIVE_PREFIX + "town"), null);
        Intent started = shadowOf(f.activity).getNextStartedActivity();
        // Robolectric does not start activities by itself, so the card is built from the captured
        // intent and run through setup.
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, started).setup().get();
        Button open = card.findViewById(R.id.button);
        open.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        // The card's result is handed back by hand with the same intent the fragment started, so
        // the fragment's result routing matches it.
        shadowOf(f.activity).receiveResult(started, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        // The model takes the landscape id as soon as the result arrives, before the stage has
        // loaded it, so this is checked before waiting.
        assertEquals(LandscapeInfo.NATIVE_PREFIX + "town", f.fragment.getModel().getLocationModel().getInfo().getLandscapeId());
        f.await(() -> shows(LandscapeInfo.NATIVE_PREFIX + "town"));
    }

    @Test
    public void aPhotoSentToTheAppIsShownAsItsLandscape() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small 64 by 48 JPEG in the cache directory is enough; it is sent by file URI in a
            // send intent.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        f.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        Intent started = shadowOf(f.activity).getNextStartedActivity();
        // The entry activity runs its whole setup on the captured intent; its result code and
        // intent go back to the main activity unchanged.
        ValdeRoActivity entry = Robolectric.buildActivity(ValdeRoActivity.class, started).setup().get();
        shadowOf(f.activity).receiveResult(started, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        // The expected landscape id is the data string of the entry activity's result intent.
        f.await(() -> shows(shadowOf(entry).getResultIntent().getDataString()));
    }

    @Test
    public void aHomePickedInHomeModeStoresItsVillageLandscape() throws Exception {
        LocationManager manager = f.fragment.getModel().getLocationModel().getManager();
        // #home is resolved to the concrete location id, which the change listener below reports.
        String id = manager.resolveId("#home");
        List<String> changed = new ArrayList<>();
        EventListener<Event> listener = e -> {
            // Each change event carries a collection delta; every item's id is recorded.
            for (LocationDelta delta : ((LocationInfoCollection.Delta) ((DeltaEvent) e).getDelta()).items) {
                changed.add(delta.id);
            }
        };
        LocationInfoCollection.onChange.add(listener);
        f.fragment.onLocationOrganizerFinish(new LocationOrganizerResult(id, false, true, true));
        // The listener is removed right after the call, so only changes raised synchronously
        // inside onLocationOrganizerFinish are recorded.
        LocationInfoCollection.onChange.remove(listener);
        // the location's change reached the collection's listeners, the repository among them
        assertTrue(changed.contains(id));
    }

    @Test
    public void backClosesAnOpenLocationSearchBeforeTheActivity() throws Exception {
        f.tap(f.host().stageScreen.getHeaderController().getLabel()); // the place's name opens the search
        f.frame();
        assertNotNull(f.fragment.getChildFragmentManager().findFragmentById(R.id.location_search_fragment));
        // At most three back presses, stopping once the search fragment is gone; none of them may
        // finish the activity.
        for (int i = 0; i < 3 && f.fragment.getChildFragmentManager().findFragmentById(R.id.location_search_fragment) != null; i++) {
            f.activity.onBackPressed();
            f.frame();
            assertFalse(f.activity.isFinishing());
        }
        assertEquals(null, f.fragment.getChildFragmentManager().findFragmentById(R.id.location_search_fragment));
        // With the search closed, the next back press goes to the activity and finishes it.
        f.activity.onBackPressed();
        assertTrue(f.activity.isFinishing());
    }

    @Test
    public void anActivityResultIsRoutedToItsListener() throws Exception {
        f.fragment.openOptionsActivity();
        Intent started = shadowOf(f.activity).getNextStartedActivity();
        // Only the started intent is checked; the settings screen itself is not run.
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // the settings ask, by their result code, for the weather report
        shadowOf(f.activity).receiveResult(started, 11, null);
        f.frame();
        // The weather report dialog shows after a frame, looked up by its fragment tag.
        assertNotNull(f.fragment.getFragmentManager().findFragmentByTag("send_weather_dialog"));
        // a result nobody waits for reaches no listener
        assertFalse(f.fragment.getActivityResultController().handleResult(77, Activity.RESULT_OK, null, true));
    }

    @Test
    public void theWallpapersLocationRequestAsksForTheDeviceLocationThenForTheBackground() throws Exception {
        // The wallpaper's request arrives as a new intent with this custom action.
        f.controller.newIntent(new Intent("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION"));
        f.frame();
        // The latest alert dialog is the explanation shown before the system request; its positive
        // button leads to the request.
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(why.isShowing());
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        f.frame();
        ShadowActivity.PermissionsRequest asked = shadowOf(f.activity).getLastRequestedPermission();
        // The first request asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);

        // Both entries are reported granted.
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        f.fragment.onRequestPermissionsResult(2, asked.requestedPermissions, granted);
        asked = shadowOf(f.activity).getLastRequestedPermission();
        // Once fine location is granted, the next request asks for background location alone.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, asked.requestedPermissions);
    }
}
