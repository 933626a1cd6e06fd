package yo.host.startup;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.styles.ConditionsFormatter;
import rs.lib.mp.unit.UnitManager;
import rs.lib.mp.unit.Units;
import yo.lib.model.repository.Options;

/**
 * H4 and the unit system: the options' unit system is restored into the one ConditionsFormatter
 * formats with (a named system and the custom one), and written back before a save.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsSyncTest {
    @After
    public void restore() {
        // The selected unit system is static; metric is put back for later tests.
        Units.select("metric");
    }

    @Test
    public void unitSystemFromOptionsFormatsAndSavesBack() throws Exception {
        JSONObject json = Options.getWrite().getJson();
        json.put("unitSystem", new JSONObject("{\"selected\": \"us\"}"));
        LocationBootstrap model = new LocationBootstrap();
        model.getServerManager().restore();
        assertEquals("us", UnitManager.getCurrentSystem().getId());
        assertEquals("Imperial (°F, mph, inHg, mile, in/h)", ConditionsFormatter.formatConditions());

        json.put("unitSystem", new JSONObject("{\"selected\": \"custom\", \"customUnitSystem\": {\"temperature\": \"f\", \"windSpeed\": \"mph\"}}"));
        model.getServerManager().restore();
        // Only temperature and wind speed are given; the rest come out as in metric: hPa, km,
        // mm/h.
        assertEquals("°F, mph, hPa, km, mm/h", ConditionsFormatter.formatConditions());

        // an unknown system falls back to "us"
        json.put("unitSystem", new JSONObject("{\"selected\": \"martian\"}"));
        model.getServerManager().restore();
        // An unknown name such as "martian" falls back to "us".
        assertEquals("us", Units.getSelected().getId());

        Units.select("custom");
        // Removed first, so the saved value below can only come from onModelChanged.
        json.remove("unitSystem");
        model.getServerManager().onModelChanged();
        JSONObject saved = json.getJSONObject("unitSystem");
        assertEquals("custom", saved.getString("selected"));
        assertEquals("f", saved.getJSONObject("customUnitSystem").getString("temperature"));
    }
}
