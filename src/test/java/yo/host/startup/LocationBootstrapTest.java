/*
 * Checks the server addresses that LocationBootstrap sets up, and the product, homepage, rate and
 * detail addresses that depend on the store, switching AppBuild.store between cases.
 */
package yo.host.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.location.server.YoServer;
import app.location.util.LandscapeIds;

/**
 * H3: the servers the model sets up, and the store, rate and homepage addresses per store.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationBootstrapTest {
    @After
    public void restore() {
        // AppBuild.store is static and would otherwise stay at the last store set in the test.
        AppBuild.store = LocationBootstrap.Store.BETA;
    }

    @Test
    public void serversAndStoreUrls() {
        new LocationBootstrap().initYoServers();
        // The pattern accepts any of four numbered server hosts, so the test does not depend on
        // which one initYoServers picks.
        assertTrue(YoServer.serverUrl, YoServer.serverUrl.matches("https://android[1-4]\\.skyapp\\.example"));
        assertTrue(YoServer.locationServerUrl.matches("https://location[12]\\.skyapp\\.example"));
        assertEquals(2, YoServer.apiVersion);
        assertEquals("android", YoServer.params.get("client"));
        assertNotNull(YoServer.params.get("build"));
        // Landscape ids get the same client parameter as the server params.
        assertEquals("android", LandscapeIds.serverParams.getParams().get("client"));

        AppBuild.store = LocationBootstrap.Store.AMAZON;
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=yo.app", LocationBootstrap.getProductUrl());
        assertEquals("http://goo.gl/2M6zJI", LocationBootstrap.getHomepageUrl());
        AppBuild.store = LocationBootstrap.Store.HUAWEI;
        assertEquals("https://appgallery.huawei.com/#/app/C100106395", LocationBootstrap.getHomepageUrl());
        AppBuild.store = LocationBootstrap.Store.PLAY_STORE;
        // For this store the rate address is the same as the product address.
        assertEquals(LocationBootstrap.getProductUrl(), LocationBootstrap.getRateUrl());
        assertTrue(LocationBootstrap.getStoreDetailUrl().startsWith("https://play.google.com/store/apps/details?id=yo.app"));
    }
}
