package yo.host.startup.prefs;

import rs.lib.mp.locale.Localization;

/**
 * The locale the program speaks: the user's choice, else the language loaded at start.
 */
public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static String getLocaleId() {
        String id = Prefs.getLocaleId();
        // With no stored choice, falls back to the language Localization has loaded.
        return id != null ? id : Localization.getLanguage();
    }

    /**
     * The test locale shows string keys, for checking that every text is translated.
     */
    public static boolean isTestMode() {
        // Reads the stored choice directly, so the fallback language never counts as test mode.
        return "test".equals(Prefs.getLocaleId());
    }
}
