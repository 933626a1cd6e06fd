/*
 * Checks how LocationInfo batches changes and stores itself as JSON: setters gather changes that
 * reach listeners only on dispatchChanges, saveTo fills a map that loadFrom reads back, and an
 * unknown request id is refused.
 */
package yo.lib.mp.model.location.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.event.ObjectEvent;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoTest {
    @Test
    public void changesGoOutInOneBatchAndTheStoreSurvivesJson() {
        LocationInfo info = new LocationInfo();
        List<ChangeFlag> flags = new ArrayList<>();
        // Each sent event carries a ChangeFlag as its data, so the number of flags is the number
        // of batches actually sent.
        info.getListeners().add(e -> flags.add((ChangeFlag) ((ObjectEvent) e).data));
        // 190 is out of range for a longitude, and it is expected back as -170, that is 190 - 360.
        info.setCoordinates(10, 190);
        info.setAccuracy(25);
        info.dispatchChanges();
        info.setLocationId("gn:2643743");
        info.setLandscapeId("com.yowindow.village");
        info.setProviderId("forecast", "yrno");
        info.setFirstCityIdTimestamp(1700000000000L);
        info.dispatchChanges();
        // Nothing changed since the previous call, so this dispatch must send nothing: three calls
        // give two flags.
        info.dispatchChanges();
        assertEquals(2, flags.size());
        assertFalse("a move alone is not dirty", flags.get(0).dirty);
        // This batch holds the id, landscape, provider and timestamp changes, which are expected
        // to mark the info dirty.
        assertTrue(flags.get(1).dirty);

        LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
        info.saveTo(map);
        LocationInfo read = new LocationInfo();
        assertTrue(read.loadFrom(new JsonObject(map), null));
        assertEquals(10, read.getLatitude(), 0);
        assertEquals("190 east is 170 west", -170, read.getLongitude(), 0);
        assertEquals(25, read.getAccuracy(), 0);
        // Altitude was never set, so it reads back as NaN, not 0.
        assertTrue(Double.isNaN(read.getAltitude()));
        assertEquals("gn:2643743", read.getLocationId());
        assertEquals("com.yowindow.village", read.getLandscapeId());
        assertEquals("yrno", read.getProviderId("forecast"));
        assertNull(read.getProviderId("current"));
        assertEquals(1700000000000L, read.getFirstCityIdTimestamp());
        // A null object counts as a failed load instead of throwing.
        assertFalse(read.loadFrom(null, null));
    }

    @Test(expected = IllegalStateException.class)
    public void unknownRequestIdIsRefused() {
        // "forecast" is accepted as a request id but "nowcasting" is not, so setProviderId throws.
        new LocationInfo().setProviderId("nowcasting", "yrno");
    }
}
