package yo.host;

import android.app.Application;
import android.content.res.Configuration;

/**
 * The program's Application: starts the host and hands configuration changes on to it. WorkManager
 * reads its configuration from here on first use (no library start-up provider runs here).
 */
public class YoWindowApplication extends Application implements androidx.work.Configuration.Provider {
    @Override
    public void onCreate() {
        super.onCreate();
        // The host starts after super.onCreate(), once the Application is fully set up.
        AppHost.start(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change that comes before the host exists is not passed on.
        if (AppHost.isCreated()) {
            AppHost.getInstance().onConfigurationChanged(newConfig);
        }
    }

    /**
     * The work runs in the app's own process, named by its package (WorkManager looks for that
     * name in the ApplicationInfo, where Robolectric leaves it out).
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        return new androidx.work.Configuration.Builder().setDefaultProcessName(getPackageName()).build();
    }
}
