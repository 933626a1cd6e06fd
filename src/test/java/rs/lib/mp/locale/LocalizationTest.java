/*
 * Checks Localization's process-wide state: per-language tables, the current language and system
 * locale, the languageChanged signal, translate and format, RTL detection and tag conversion.
 * JUnit builds a new instance for each test method. The field initialisers therefore snapshot the
 * state just before each test, and restore() writes it back afterwards.
 */
package rs.lib.mp.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class LocalizationTest {
    // the state is the process's: the test leaves it as it found it
    private final String language = Localization.getLanguage();
    private final String systemLocale = Localization.getSystemLocale();
    private final HashMap<String, Map<String, String>> translations = new HashMap<>(Localization.instance.getTranslations());
    /**
     * A one-element array lets the lambda increment the count.
     */
    private final int[] changes = new int[1];
    private final EventListener<Event> onChange = e -> changes[0]++;

    @After
    public void restore() {
        Localization.languageChanged.remove(onChange);
        Localization.setLanguage(language);
        Localization.setSystemLocale(systemLocale);
        Localization.instance.getTranslations().clear();
        Localization.instance.getTranslations().putAll(translations);
    }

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
        Localization.setLanguage("en");
        // The listener is added after the switch to "en", so only changes made after this line are
        // counted.
        Localization.languageChanged.add(onChange);
        Localization.setSystemLocale(Localization.toIsoTag("de", "DE"));
        Localization.setLanguage("de");

        assertEquals(1, changes[0]);
        assertEquals("Aktualisierungsfehler", Localization.translate("Update error"));
        // Keys missing from the German table come back unchanged, whether or not English has them.
        assertEquals("Only in English", Localization.translate("Only in English"));
        assertEquals("Unknown", Localization.translate("Unknown"));
        // The pattern is translated first and then {0} and {1} are filled in order, which gives "3
        // von 7".
        assertEquals("3 von 7", Localization.format("{0} of {1}", "3", "7"));

        Localization.setLanguage("ar");
        assertTrue(Localization.isRtl);
        // The region is dropped from "zh-TW". The opposite conversion of zh with TW gives "cht",
        // not a joined tag.
        assertEquals("zh", Localization.getLanguageCode("zh-TW"));
        assertEquals("cht", Localization.toIsoTag("zh", "TW"));
    }

    @Test
    public void formatDropsBadPlaceholderOnly() {
        // A placeholder with no matching argument becomes empty, leaving both spaces around it.
        assertEquals("a  b", Localization.format("a {5} b"));
        // {9} is dropped and {0} is still filled.
        assertEquals("x 1", Localization.format("x {9}{0}", "1"));
    }
}
