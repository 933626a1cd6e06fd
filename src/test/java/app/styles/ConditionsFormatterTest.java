/*
 * Checks the unit-system label under the default metric setup and that getSystemString looks up
 * framework strings by name, returning the given fallback when no such string exists.
 */
package app.styles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConditionsFormatterTest {

    @Test
    public void describesTheUnitSystemAndReadsFrameworkStrings() {
        assertEquals("Metric (°C, m/s, hPa, km, mm/h)", ConditionsFormatter.formatConditions());
        assertEquals("OK", ConditionsFormatter.getSystemString("ok", "-"));
        assertEquals("-", ConditionsFormatter.getSystemString("no_such_string", "-"));
    }
}
