/*
 * Static translation state: text tables keyed by language id, the active language, and a
 * separately set system locale used for locale checks. A lookup tries the active table, then the
 * "en" table, then returns the key itself, and format adds {n} substitution on top of that.
 * setLanguage switches the active table, recomputes the right-to-left flags and signals
 * languageChanged. Once a language is active, translate throws unless a system locale has also
 * been set. toIsoTag and getLanguageCode turn a platform language and country into the ids the
 * tables use.
 */
package rs.lib.mp.locale;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import rs.lib.mp.Action;
import lib.core.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class Localization {
    public static Action changeListener = null;
    /**
     * Becomes true when setLanguage first switches to a different value; nothing in this class
     * sets it back to false.
     */
    private static boolean loaded = false;
    public static final Localization instance = new Localization();
    /**
     * Id of the active table in translations; while null, translate returns every key unchanged.
     */
    private static String language = null;
    /**
     * Both right-to-left flags are always set together by setLanguage.
     */
    public static boolean isRtl = false;
    public static boolean isRtlLayout = false;
    private static String systemLocale;
    /**
     * Maps a language id to its key-to-text table; this class only reads it.
     */
    private static HashMap<String, Map<String, String>> translations = new HashMap<>();

    /**
     * Waits for the string tables: the host sets it, loaders wait through whenReady.
     */
    public static rs.lib.mp.Preloader asyncAccess;

    private Localization() {
    }

    public static String buildLocaleId(String isoLanguage, String isoCountry) {
        return toIsoTag(isoLanguage, isoCountry);
    }

    public static String getLanguage(String locale) {
        return getLanguageCode(locale);
    }

    public static String get(String key) {
        return translate(key);
    }

    /**
     * The locale texts are formatted for.
     */
    public static void selectLocale(String locale) {
        setSystemLocale(locale);
    }

    /**
     * Makes the locale's loaded table the one texts are translated with.
     */
    public static void applyLocale(String locale) {
        setLanguage(locale);
    }

    public static final String toIsoTag(String isoLanguage, String isoCountry) {
        // The country is appended only when it is not empty, e.g. ("fr", "") stays "fr" and ("zh",
        // "TW") becomes "zh-TW", which the next checks map to "cht".
        if (!Intrinsics.areEqual(isoCountry, "")) {
            isoLanguage = isoLanguage + '-' + isoCountry;
        }
        if (Intrinsics.areEqual("zh-CN", isoLanguage)) {
            isoLanguage = "chs";
        }
        if (Intrinsics.areEqual("zh-HK", isoLanguage)) {
            isoLanguage = "cht";
        }
        if (Intrinsics.areEqual("zh-TW", isoLanguage)) {
            isoLanguage = "cht";
        }
        if (Intrinsics.areEqual("nb-NO", isoLanguage)) {
            isoLanguage = "no-NO";
        }
        return Intrinsics.areEqual("in-ID", isoLanguage) ? "id" : isoLanguage;
    }

    /**
     * Returns the live map, so entries added through it are visible to translate at once.
     */
    public final HashMap<String, Map<String, String>> getTranslations() {
        return translations;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public static final void setSystemLocale(String locale) {
        systemLocale = locale;
    }

    public static Signal<Event> languageChanged = new Signal<>();

    public static final String lookup(String key) {
        // Returns null when the active language has no table or its table lacks the key.
        Map<String, String> map = translations.get(language);
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    /**
     * Translates the key and replaces {n} placeholders with the matching argument.
     */
    public static final String format(String key, String... args) {
        int digit;
        String text = translate(key);
        int length = text.length();
        String result = "";
        String indexText = result;
        boolean inBraces = false;
        // Walks the text one character at a time. '{' opens a placeholder, digits inside it
        // collect into indexText, and '}' parses them and appends that argument. Any other
        // character while a placeholder is open drops the '{' and digits and is copied as plain
        // text. E.g. "Hi {0}!" with args ("5") gives "Hi 5!", and "{x}" gives "x}".
        for (int i = 0; i < length; i++) {
            int next = i + 1;
            String ch = text.substring(i, next);
            int index = -1;
            try {
                digit = Integer.parseInt(ch);
            } catch (NumberFormatException e) {
                digit = -1;
            }
            if (!inBraces || digit == -1) {
                if (inBraces && Intrinsics.areEqual("}", ch)) {
                    try {
                        // An empty placeholder "{}" fails to parse and leaves index at -1, so it
                        // is logged and nothing is appended.
                        index = Integer.parseInt(indexText);
                    } catch (NumberFormatException e) {
                    }
                    // index + 1 > args.length means the index is past the last argument, e.g. {2}
                    // with two arguments.
                    if (index < 0 || index + 1 > args.length) {
                        AppLog.warn("Unexpected index value, index=" + index + ", arguments.length=" + args.length + ", key=" + key);
                    } else {
                        result = result + args[index];
                    }
                    indexText = "";
                    inBraces = false;
                } else if (Intrinsics.areEqual("{", ch)) {
                    inBraces = true;
                } else {
                    result = result + ch;
                    inBraces = false;
                    indexText = "";
                }
            } else {
                indexText = indexText + digit;
            }
        }
        return result;
    }

    /**
     * Returns the first two characters only when the first '-' is at index 2. Null, empty and
     * all other inputs come back unchanged.
     */
    public static final String getLanguageCode(String locale) {
        // E.g. "pt-BR" gives "pt", while "chs" and "fil-PH" come back whole.
        if (locale == null || Intrinsics.areEqual(locale, "") || locale.indexOf('-') != 2) {
            return locale;
        }
        return locale.substring(0, 2);
    }

    public static final String translate(String key) {
        // The key is returned before systemLocale is checked, so the exception can only happen
        // once a language has been set.
        if (language == null) {
            return key;
        }
        if (systemLocale == null) {
            throw new IllegalStateException("ourSystemLocale is null");
        }
        String text = lookup(key);
        // A missing or empty text falls through to the English table and then to the key, e.g. a
        // key with no entry in either table returns the key itself.
        if (text == null || Intrinsics.areEqual(text, "")) {
            // Fall back to English
            Map<String, String> map = translations.get("en");
            text = map != null ? map.get(key) : null;
        }
        return (text == null || Intrinsics.areEqual(text, "")) ? key : text;
    }

    public static final String localize(String key) {
        return translate(key);
    }

    public static final String getDoneLabel() {
        // English returns the literal label. For other languages, translate returns the key itself
        // when there is no translation, and that triggers the "Finish" lookup. With no language
        // set, translate returns "Done", so this yields "Finish".
        if (Intrinsics.areEqual("en", getLanguageCode(language))) {
            return "Done";
        }
        String text = translate("Done");
        return Intrinsics.areEqual(text, "Done") ? translate("Finish") : text;
    }

    public static final String getLanguage() {
        return language;
    }

    public static final String getCurrentLanguage() {
        return language;
    }

    /**
     * The language as the servers take it: the two letters of an "xx-YY" locale.
     */
    public static final String toServerLanguage(String locale) {
        return getLanguageCode(locale);
    }

    public static final String getOptionsLabel() {
        String text = translate("Options");
        // An untranslated "Options" comes back as the key and is replaced by "Settings".
        return Intrinsics.areEqual("Options", text) ? "Settings" : text;
    }

    /**
     * The app's name as the system shows it: the manifest's label.
     */
    public static final String appName() {
        android.content.Context context = kit.android.AppContext.getInstance().getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static final String getSystemLocale() {
        return systemLocale;
    }

    public static final boolean isCyrillic() {
        // Checks the system locale, not the active language. The prefix is lowercased, so "RU" and
        // "ru-RU" both match.
        String languageCode = getLanguageCode(systemLocale);
        if (languageCode == null) {
            return false;
        }
        String lowerCase = languageCode.toLowerCase();
        return Intrinsics.areEqual("ru", lowerCase) || Intrinsics.areEqual("uk", lowerCase) || Intrinsics.areEqual("be", lowerCase);
    }

    public static final boolean isFinnish() {
        String languageCode = getLanguageCode(systemLocale);
        if (languageCode == null) {
            return false;
        }
        String lowerCase = languageCode.toLowerCase();
        return Intrinsics.areEqual("fi", lowerCase);
    }

    public static final boolean isBritishEnglish() {
        // Exact, case-sensitive match on the whole system locale, so "en-gb" or plain "en" return
        // false.
        String locale = systemLocale;
        return Intrinsics.areEqual("en-UK", locale) || Intrinsics.areEqual("en-GB", locale);
    }

    public static final boolean isAmericanEnglish() {
        return Intrinsics.areEqual("en-US", systemLocale);
    }

    public static final void setLanguage(String newLanguage) {
        // Setting the current value again does nothing, so listeners hear only real changes.
        // Setting null still marks loaded and clears both right-to-left flags.
        if (!Intrinsics.areEqual(language, newLanguage)) {
            language = newLanguage;
            loaded = true;
            String languageCode = getLanguageCode(newLanguage);
            // Only the two-letter prefix decides direction, so "ar-EG" and plain "fa" both count
            // as right-to-left.
            boolean rtl = Intrinsics.areEqual(languageCode, "ar") || Intrinsics.areEqual(languageCode, "fa");
            isRtl = rtl;
            isRtlLayout = rtl;
            // Dispatched after every field is updated, so listeners see the new language and
            // direction.
            languageChanged.dispatch(null);
        }
    }
}
