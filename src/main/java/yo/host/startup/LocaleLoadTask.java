/*
 * Picks the app locale and loads its strings, then makes that locale current. doRun builds an id
 * from the system language and country and falls back to English when the language is not in
 * LocationBootstrap.supportedLanguages. It then loads the bundled English strings and, for any
 * other language, the locale resource under the chosen id. doFinish selects and applies the same
 * id, so it relies on doRun having set localeId.
 */
package yo.host.startup;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import kit.android.AppContext;
import lib.core.AppLog;
import rs.lib.mp.task.ThreadTask;

import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.TaskEvent;

import yo.host.AppHost;
import yo.host.LocaleStore;

public final class LocaleLoadTask extends ThreadTask<Object> {
    private String localeLang;
    private String localeId;

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        String id = this.localeId;
        Localization.selectLocale(id);
        id = this.localeId;
        Localization.applyLocale(id);
    }

    @Override
    protected void doRun() {
        Locale defaultLocale = Locale.getDefault();
        String language = defaultLocale.getLanguage();
        String country = defaultLocale.getCountry();
        this.localeId = Localization.buildLocaleId(language, country);
        String id = this.localeId;
        this.localeLang = Localization.getLanguage(id);
        // fall back to English when the system language is not supported
        String[] languages = LocationBootstrap.supportedLanguages;
        // indexOf gives -1 when the language is absent; resetting both id and language to "en"
        // also makes the second load below skip.
        if (new ArrayList<>(Arrays.asList(languages)).indexOf(this.localeLang) == -1) {
            this.localeId = "en";
            this.localeLang = "en";
        }

        Context context = AppContext.Companion.getInstance().getContext();
        InputStream inputStream = context.getResources().openRawResource(yo.app.R.raw.locale_en);
        AppHost innerHost = AppHost.getInstance();
        LocaleStore localeStore = innerHost.getConfigDispatcher();
        // English is loaded for every language, before any other locale resource.
        localeStore.load(inputStream, "en");
        AppLog.info("locale lang=" + this.localeLang);
        String lang = this.localeLang;
        // A null language skips the second load, and so does English, which was already loaded
        // above.
        if (lang != null && !Intrinsics.areEqual(lang, "en")) {
            InputStream variantInputStream = context.getResources().openRawResource(yo.app.R.raw.locale);
            AppHost host = AppHost.getInstance();
            LocaleStore variantStore = host.getConfigDispatcher();
            id = this.localeId;
            variantStore.load(variantInputStream, id);
        }

    }
}
