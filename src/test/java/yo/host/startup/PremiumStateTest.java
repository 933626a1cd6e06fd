/*
 * Checks how PremiumState derives its licence and trial. refresh reads
 * LocationBootstrap.licenseType and, in the FREE edition, the billing model of the host's
 * CacheManager; the test counts changeSignal events across the switch. isInTrial reads the start
 * time kept by TrialStorage.
 */
package yo.host.startup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.time.TimeUtil;
import yo.host.AppHost;
import yo.host.billing.CacheManager;
import yo.host.startup.trial.TrialStorage;

/**
 * H6: licensed under the build's UNLIMITED; not licensed in the FREE edition while the store's
 * stand-in answers unpaid; the seven-day trial window.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumStateTest {
    @After
    public void restore() {
        // licenseType is static; restoring UNLIMITED keeps other tests licensed.
        LocationBootstrap.licenseType = LocationBootstrap.LicenseType.UNLIMITED;
    }

    @Test
    public void licenceFollowsEditionAndStore() throws Exception {
        PremiumState state = new PremiumState();
        state.refresh();
        assertTrue(state.isLicensed());

        LocationBootstrap.licenseType = LocationBootstrap.LicenseType.FREE;
        CacheManager billing = new CacheManager();
        // The host's cacheManager field is private, so reflection swaps in a fresh CacheManager
        // for refresh to read.
        Field field = AppHost.class.getDeclaredField("cacheManager");
        field.setAccessible(true);
        field.set(AppHost.getInstance(), billing);
        int[] changes = {0};
        state.changeSignal.add(e -> changes[0]++);
        state.refresh();
        assertFalse(state.isLicensed());
        assertTrue(state.isFree());
        // Exactly one change event is expected for the switch from licensed to unlicensed.
        assertTrue(changes[0] == 1);
        // only the test's own call unlocks the stand-in
        billing.getBillingModel().setUnlockedForTest(true);
        state.refresh();
        assertTrue(state.isLicensed());
    }

    @Test
    public void trialLastsSevenDays() {
        PremiumState state = new PremiumState();
        assertFalse(state.isInTrial());
        state.touchTrial();
        assertTrue(state.isInTrial());
        // Seven days back is still inside the window and eight days and an hour back is outside
        // it, so the boundary lies between the two.
        TrialStorage.setStartTime(TimeUtil.now() - 7 * TimeUtil.DAY_MS);
        assertTrue(state.isInTrial());
        TrialStorage.setStartTime(TimeUtil.now() - 8 * TimeUtil.DAY_MS - TimeUtil.HOUR_MS);
        assertFalse(state.isInTrial());
    }
}
