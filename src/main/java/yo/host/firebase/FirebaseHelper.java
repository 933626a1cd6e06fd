package yo.host.firebase;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Starts Firebase with the settings in the app's resources (res/values/host.xml), which no
 * library provider does here.
 */
public final class FirebaseHelper {
    private FirebaseHelper() {
    }

    public static void init(Application application) {
        // Only the first call starts Firebase. Later calls find an app and do nothing.
        if (FirebaseApp.getApps(application).isEmpty()) {
            FirebaseApp.initializeApp(application);
        }
    }
}
