/*
 * Drives the location search screen under Robolectric against the loaded app host and its
 * LocationManager, which every test shares. The screen is opened with the extras the main screen
 * builds. Rows are found by laying out the RecyclerView and matching titles, and menu actions go
 * straight to the screen's presenter. The tests cover a server search and pick, a delete with and
 * without undo, setting a recent as home, and the main screen's current-location item. setUp seeds
 * location fixtures before each test, and restore undoes the changes to home, geolocation and the
 * selection.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.location.server.YoServer;
import com.google.android.gms.location.FusedLocationProviderClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import yo.activity.MainScreenFixture;
import yo.app.R;
import yo.host.AppHost;
import yo.host.HostFixture;
import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.LocationListItem;
import yo.lib.mp.model.location.Fixtures;
import yo.lib.mp.model.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {
    private static final String LONDON = "gn:2643743";
    private static final String NEW_YORK = "gn:5128581";
    private static final String PRAGUE = "gn:3067696";

    /**
     * Read after HostFixture.load, so it is the loaded host's own manager, the same one the screen
     * and its presenter change.
     */
    private LocationManager manager;

    @Before
    public void setUp() throws Exception {
        HostFixture.load();
        manager = AppHost.getInstance().getModel().getLocationManager();
        Fixtures.oxford();
        Fixtures.london();
        Fixtures.newYork();
    }

    /**
     * The loaded host serves every test of the process: home and the selection go back to the
     * device's.
     */
    @After
    public void restore() {
        // Clears the fix that the current-location test gives the fused client, so later tests get
        // no device position.
        System.clearProperty(FusedLocationProviderClient.SETTING);
        manager.setGeoLocationEnabled(false);
        manager.setFixedHomeId(null);
        // Home is reselected last, after geolocation and the fixed home are cleared, so that
        // "#home" resolves the ordinary way again.
        manager.selectLocation("#home", true);
    }

    /**
     * The search screen with the bundle MainFragment.createLocationSearchBundle builds.
     */
    private static ActivityController<LocationSearchActivity> open(boolean showRecents) {
        Bundle bundle = new Bundle();
        bundle.putString("query", "");
        bundle.putString("extraServerUrl", YoServer.locationServerUrl);
        bundle.putString("extraLanguage", "en");
        bundle.putBoolean("extra_show_recents", showRecents);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationSearchActivity.class).putExtras(bundle);
        // setup() runs the activity through create, start and resume; idling the main looper
        // afterwards lets posted work, such as the first list load, run before the test reads
        // views.
        ActivityController<LocationSearchActivity> controller = Robolectric.buildActivity(LocationSearchActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View row(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.list);
        // Robolectric does not lay out views by itself, and an unlaid RecyclerView has no child
        // rows. The list is measured 1080 wide and at most 1920 high, then laid out, before its
        // children are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            if (title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // No laid-out row has that title; callers poll until this stops being null.
        return null;
    }

    private static List<LocationItem> rows(LocationSearchActivity activity) {
        // The presenter's own list object: the delete test holds this reference and sees removals
        // and undo applied to it.
        return activity.getFragment().getPresenter().getListItems().getValue();
    }

    @Test
    public void typedNameListsTheServersMatchAndItsPickBecomesTheCurrentLocation() throws Exception {
        LocationSearchActivity activity = open(false).get();
        EditText search = activity.findViewById(R.id.search_text);
        search.setText("pra");
        // The server's answer arrives asynchronously, so the test polls, drawing nothing, until a
        // row titled Prague is laid out.
        Fixtures.await(() -> row(activity, "Prague") != null);

        row(activity, "Prague").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String picked = shadowOf(activity).getResultIntent().getStringExtra("extraLocationId");
        assertEquals(PRAGUE, picked);

        // what the main screen does with the result: the pick is selected and joins the recents
        manager.selectLocation(picked, false);
        assertEquals(PRAGUE, manager.getSelectedId());
        assertTrue(manager.getRecents().contains(PRAGUE));
    }

    @Test
    public void deleteThenUndoPutsTheItemBackAndADeleteLeftAloneRemovesIt() {
        manager.addRecent(NEW_YORK);
        manager.addRecent(LONDON);
        manager.addRecent("gn:2640729");
        // A copy of the recents as they stand before any delete, to check that undo leaves them
        // exactly as they were, order included.
        List<String> recents = new ArrayList<>(manager.getRecents());
        ActivityController<LocationSearchActivity> controller = open(true);
        LocationSearchActivity activity = controller.get();
        LocationSearchController presenter = activity.getFragment().getPresenter();
        List<LocationItem> rows = rows(activity);
        LocationListItem london = (LocationListItem) rows.get(1);
        assertEquals(LONDON, london.getLocationId());
        List<LocationItem> shown = new ArrayList<>(rows);

        // Menu item 1 deletes. The row leaves the list at once and a snackbar offers undo, while
        // the recents still equal the copy after the undo below.
        presenter.onMenuItemSelected(1, london);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows.contains(london));
        View undo = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        assertNotNull(undo);
        undo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The whole list equals the snapshot, so the row comes back in its old place and not at
        // the end.
        assertEquals(shown, rows);
        assertEquals(recents, manager.getRecents());

        // no undo: leaving the screen deletes it, and the home stays as it was
        String home = manager.resolveLocationId("#home");
        presenter.onMenuItemSelected(1, london);
        // With no undo pressed, pausing and stopping the screen is what commits the pending delete
        // to the recents.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.getRecents().contains(LONDON));
        assertEquals(home, manager.resolveLocationId("#home"));
    }

    @Test
    public void setAsHomeChangesHomeAndStopsFollowingTheDevice() {
        manager.addRecent(NEW_YORK);
        // A device location with geolocation on makes "#home" resolve to something other than New
        // York before the action is taken.
        manager.getGeoLocationStore().setLocationId("gn:2640729");
        manager.setGeoLocationEnabled(true);
        assertNotEquals(NEW_YORK, manager.resolveLocationId("#home"));
        LocationSearchActivity activity = open(true).get();
        LocationListItem newYork = (LocationListItem) rows(activity).get(0);

        // Menu item 3 sets the row as home. The effect is visible at once, with no looper idle:
        // home resolves to New York and geolocation is off.
        activity.getFragment().getPresenter().onMenuItemSelected(3, newYork);
        assertEquals(NEW_YORK, manager.resolveLocationId("#home"));
        assertFalse(manager.isGeoLocationEnabled());
    }

    /**
     * On the main screen's search, "Current location": the home, London by this machine's
     * address until then, follows the device, whose fix (the fused stand-in's, as in
     * GeoLocationTest) the app's own work resolves to the nearest city; the HUD names it.
     */
    @Test
    public void useCurrentLocationMakesTheNearestCityHome() throws Exception {
        // Sets the position the fused location client reports; granting fine location lets the app
        // ask for it.
        System.setProperty(FusedLocationProviderClient.SETTING, "51.75,-1.26");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainScreenFixture f = new MainScreenFixture();
        // Tapping the header label opens the search screen over the main screen; a frame lets it
        // appear before its rows are searched.
        f.tap(f.host().stageScreen.getHeaderController().getLabel());
        f.frame();
        row(f.activity, "Current location").performClick();
        // Both conditions must hold together: home resolves to the nearest city's id and the HUD
        // label shows its name, so the test polls until the background resolution and the redraw
        // are done.
        f.await(() -> "gn:2640729".equals(manager.resolveLocationId("#home"))
                && "Oxford".equals(f.host().stageScreen.getHeaderController().getLabel().getLabel().getText()));
    }
}
