package yo.host.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.locale.Localization;
import yo.host.HostFixture;

/**
 * H5: the string tables load in the background for the system locale, English for an unsupported
 * one, and the preloader tells waiters when they are in.
 */
@RunWith(RobolectricTestRunner.class)
public class LocaleLoadTaskTest {
    /**
     * Captured when the test instance is made, before the test changes them.
     */
    private final Locale locale = Locale.getDefault();
    private final String language = Localization.getLanguage();

    @After
    public void restore() {
        Locale.setDefault(locale);
        Localization.setLanguage(language);
    }

    @Test
    public void tablesLoadForSystemLocale() throws Exception {
        // Set before waiting, so the language the preload settles on is de-DE.
        Locale.setDefault(Locale.GERMANY);
        PreloadTask preload = (PreloadTask) Localization.asyncAccess;
        boolean[] ready = {false};
        // An array, since the lambda cannot assign a local variable.
        preload.whenReady(() -> ready[0] = true);
        HostFixture.await(() -> ready[0]);
        assertTrue(preload.isReady());
        assertEquals("de-DE", Localization.getLanguage());
        // the German table has no such text: English it is
        assertEquals("New landscapes added", Localization.get("New landscapes added"));

        // A language and country with no table, so the task falls back to "en".
        Locale.setDefault(new Locale("xx", "YY"));
        LocaleLoadTask task = new LocaleLoadTask();
        task.start();
        HostFixture.await(task::isFinished);
        assertEquals("en", Localization.getLanguage());
    }
}
