/*
 * Robolectric tests of the overflow menu opened from the stage screen's menu button, with the
 * debug flag turned off for each test. openMenu taps the button and waits for the latest popup;
 * rows reads the adapter's item ids in order; tap clicks a row found by id; nextStarted pops the
 * next started activity's class name. Because the host and its status store are shared by the
 * process's tests, restore puts the debug flag, the licence, the premium state and the two status
 * keys back after each test.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import rs.lib.mp.DebugFlags;
import yo.app.R;
import yo.host.AppHost;
import yo.host.billing.CacheManager;
import yo.host.startup.LocationBootstrap;
import yo.host.startup.prefs.Prefs;
import yo.host.status.AppStatusTracker;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.options.SettingsActivity;
import yo.radar.RadarActivity;

/**
 * The overflow menu, opened from the stage screen's menu button, as a release build shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class OverflowMenuTest {
    private MainScreenFixture f;
    /**
     * The debug flag as it was before setUp, restored after each test.
     */
    private boolean debug;

    @Before
    public void setUp() throws Exception {
        f = new MainScreenFixture();
        debug = DebugFlags.isDebug;
        DebugFlags.isDebug = false;
    }

    @After
    public void restore() throws Exception {
        DebugFlags.isDebug = debug;
        // The licence is set back to UNLIMITED, whatever it was before, and the premium state is
        // recomputed from it.
        LocationBootstrap.licenseType = LocationBootstrap.LicenseType.UNLIMITED;
        AppHost.getInstance().getModel().getPremiumState().refresh();
        // commit writes synchronously, so the next test reads the store without these keys.
        statusStore().edit().remove("discount_percent").remove("five_star_trick").commit();
    }

    /**
     * The status the loaded host reads, which the process's tests share.
     */
    private static SharedPreferences statusStore() throws Exception {
        // The store is a private field read by reflection; renaming it makes this throw
        // NoSuchFieldException.
        Field store = AppStatusTracker.class.getDeclaredField("store");
        store.setAccessible(true);
        return (SharedPreferences) store.get(AppHost.getInstance().getAppStatus());
    }

    private ListView openMenu() throws Exception {
        f.tap(f.host().stageScreen.getMenuButtonSlot().button);
        // The latest popup is null until one has been shown, so both checks guard the wait.
        f.await(() -> popup() != null && popup().isShowing());
        return popup().getContentView().findViewById(R.id.overflow_menu_list);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static List<Integer> rows(ListView list) {
        List<Integer> ids = new ArrayList<>();
        // Ids come in adapter order; the ordering assertions rely on this.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((MenuItem) list.getAdapter().getItem(i)).id);
        }
        return ids;
    }

    private static MenuItem tap(ListView list, int id) {
        ListAdapter adapter = list.getAdapter();
        // indexOf gives -1 for a row that is not listed, which the assertion reports with its id.
        int position = rows(list).indexOf(id);
        assertTrue("row " + id + " is listed", position >= 0);
        // A fresh row view from the adapter is passed in, and the row id as the item id.
        list.performItemClick(adapter.getView(position, null, list), position, id);
        return (MenuItem) adapter.getItem(position);
    }

    private String nextStarted() {
        Intent intent = shadowOf(f.activity).getNextStartedActivity();
        // Null means no activity was started, which lets tests assert that a row only showed a
        // dialog.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void theRowsAndTheRadarFollowTheLicence() throws Exception {
        // the full version: no sale; radar covers Oxford, so the row reads "Radar" and opens it
        ListView list = openMenu();
        List<Integer> ids = rows(list);
        assertFalse(ids.contains(19));
        // Rows 17, 20, 12, 1, 2 and 11 must appear in this order; a missing row gives -1 and
        // breaks the chain.
        assertTrue(ids.indexOf(17) < ids.indexOf(20) && ids.indexOf(20) < ids.indexOf(12)
                && ids.indexOf(12) < ids.indexOf(1) && ids.indexOf(1) < ids.indexOf(2) && ids.indexOf(2) < ids.indexOf(11));
        assertEquals("Radar", tap(list, 12).title);
        assertEquals(RadarActivity.class.getName(), nextStarted());
        assertFalse(popup().isShowing());

        // the free version, unpaid (the host starts the store's stand-in in that edition), with a
        // sale on: the sale row comes first
        LocationBootstrap.licenseType = LocationBootstrap.LicenseType.FREE;
        AppHost host = AppHost.getInstance();
        // The free edition needs a CacheManager; when the host has none, one is set into its
        // private field.
        if (host.getCacheManager() == null) {
            Field billing = AppHost.class.getDeclaredField("cacheManager");
            billing.setAccessible(true);
            billing.set(host, new CacheManager());
        }
        host.getModel().getPremiumState().refresh();
        // A discount of 30 gives the sale row the title Sale! 30% off.
        statusStore().edit().putLong("discount_percent", 30).commit();
        list = openMenu();
        assertEquals(19, rows(list).get(0).intValue());
        assertEquals("Sale! 30% off", ((MenuItem) list.getAdapter().getItem(0)).title);
        // radar offers its trial first, a fresh allowance of three days; accepting it opens radar
        tap(list, 12);
        // Tapping radar starts nothing yet, as the trial dialog comes first.
        assertNull(nextStarted());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(": 3/3"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        f.frame();
        assertEquals(RadarActivity.class.getName(), nextStarted());
        // Accepting the trial records its start time, so it is no longer 0.
        assertTrue(Prefs.getRadarTrialStartTime() != 0);
    }

    @Test
    public void theLandscapeAndSettingsRowsOpenTheirScreens() throws Exception {
        tap(openMenu(), 17);
        assertEquals(LandscapeOrganizerActivity.class.getName(), nextStarted());
        assertFalse(popup().isShowing());

        tap(openMenu(), 1);
        assertEquals(SettingsActivity.class.getName(), nextStarted());
    }

    @Test
    public void theRateDialogNamesTheApp() throws Exception {
        // The status flag is set before the rate row is tapped; restore removes it.
        statusStore().edit().putBoolean("five_star_trick", true).commit();
        tap(openMenu(), 10);
        assertEquals("Rate Weather", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
