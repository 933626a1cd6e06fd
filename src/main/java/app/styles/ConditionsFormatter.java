/*
 * Builds display strings from current settings: a description of the active measurement unit
 * system, and lookups of Android framework string resources by name.
 */
package app.styles;

import android.content.res.Resources;

import rs.lib.mp.locale.Localization;
import rs.lib.mp.unit.UnitAspects;
import rs.lib.mp.unit.UnitManager;
import rs.lib.mp.unit.UnitSystem;
import rs.lib.mp.unit.Units;
import rs.lib.util.MiscUtils;

public class ConditionsFormatter {

    /**
     * Describes the current unit system, listing the unit of every aspect except the pressure level.
     */
    public static String formatConditions() {
        UnitSystem unitSystem = UnitManager.getCurrentSystem();
        int length = UnitAspects.NAMES.length;
        String parts = "";
        for (int i = 0; i < length; i++) {
            String aspect = UnitAspects.NAMES[i];
            if (!MiscUtils.equalsNullSafe(aspect, "pressureLevel")) {
                String unit = unitSystem.getUnit(aspect);
                // The separator goes before every listed unit except the one at index 0.
                if (i != 0) {
                    parts = parts + ", ";
                }
                parts = parts + Localization.translate(Units.getName(unit));
            }
        }

        // A non-custom system gives its translated name followed by the units in parentheses; the
        // system with id custom yields only the unit list.
        return !MiscUtils.equalsNullSafe(unitSystem.getId(), "custom")
                ? Localization.translate(unitSystem.getName()) + " (" + parts + ")"
                : parts;
    }

    public static String getSystemString(String name, String defaultValue) {
        int id = Resources.getSystem().getIdentifier(name, "string", "android");
        // getIdentifier returns 0 when the framework has no string by that name, so the caller's
        // default is returned.
        if (id == 0) {
            return defaultValue;
        }
        return Resources.getSystem().getString(id);
    }
}
