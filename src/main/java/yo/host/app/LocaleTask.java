package yo.host.app;

import java.util.Locale;

import rs.lib.mp.task.Task;
import yo.host.startup.prefs.Prefs;
import yo.host.status.AppStatusTracker;

/**
 * Makes the locale the user chose in the app the default one, before the string tables load.
 */
public final class LocaleTask extends Task {
    private final AppStatusTracker appStatus;

    public LocaleTask(AppStatusTracker appStatus) {
        this.appStatus = appStatus;
    }

    @Override
    protected void doStart() {
        String id = Prefs.getLocaleId();
        if (id != null) {
            // With no saved choice, the system default stays.
            Locale.setDefault(Locale.forLanguageTag(id));
        }
        // This finishes synchronously, before the string tables load.
        done();
    }
}
