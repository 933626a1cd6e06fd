package yo.activity;

import android.app.AlertDialog;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;

/**
 * Stand-in for the app store's in-app update service, which can't be had here: a check always
 * answers with an error, so the screen falls back to the store page or the update screen.
 */
public class UpdateManager {
    /**
     * The result carries an error when the check fails.
     */
    public interface Callback {
        void onResult(RsError error);
    }

    public UpdateManager(MainFragment fragment) {
    }

    /**
     * mode 0 for a flexible update, 1 for an immediate one.
     */
    public void check(int mode, Callback callback) {
        // The callback runs at once, on the calling thread, before check() returns.
        callback.onResult(new RsError("update", "In-app updates are not available"));
    }

    public void onActivityResult(int resultCode) {
    }

    public void onResume() {
    }

    public void dispose() {
    }

    /**
     * Tells that a newer version is needed, with a button to the store page.
     */
    public static void showUpdateScreen(MainFragment fragment) {
        // The fragment must be attached; the dialog is built on its activity.
        new AlertDialog.Builder(fragment.getActivity())
                .setMessage(Localization.get("A new version of the app is needed."))
                .setPositiveButton(Localization.get("Update"), (dialog, which) -> fragment.openStore())
                .create()
                .show();
    }
}
