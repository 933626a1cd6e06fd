package rs.lib.mp.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    @Test
    public void translatesAndFormatsWithLoadedTable() {
        HashMap<String, String> en = new HashMap<>();
        en.put("Update error", "Update error");
        en.put("Only in English", "Only in English");
        HashMap<String, String> de = new HashMap<>();
        de.put("Update error", "Aktualisierungsfehler");
        de.put("{0} of {1}", "{0} von {1}");
        Localization.instance.getTranslations().put("en", en);
        Localization.instance.getTranslations().put("de", de);
        int[] changes = new int[1];
        Localization.languageChanged.add(e -> changes[0]++);
        Localization.setSystemLocale(Localization.toIsoTag("de", "DE"));
        Localization.setLanguage("de");

        assertEquals(1, changes[0]);
        assertEquals("Aktualisierungsfehler", Localization.translate("Update error"));
        assertEquals("Only in English", Localization.translate("Only in English"));
        assertEquals("Unknown", Localization.translate("Unknown"));
        assertEquals("3 von 7", Localization.format("{0} of {1}", "3", "7"));

        Localization.setLanguage("ar");
        assertTrue(Localization.isRtl);
        assertEquals("zh", Localization.getLanguageCode("zh-TW"));
        assertEquals("cht", Localization.toIsoTag("zh", "TW"));
    }

    @Test
    public void formatDropsBadPlaceholderOnly() {
        assertEquals("a  b", Localization.format("a {5} b"));
        assertEquals("x 1", Localization.format("x {9}{0}", "1"));
    }
}
