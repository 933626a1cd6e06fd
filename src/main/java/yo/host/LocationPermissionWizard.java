/*
 * setMessage has to come before start, which shows the dialog. Continue leads to requestLocation,
 * whose callback may chain requestBackgroundLocation. Every path ends in finish, and the finished
 * flag lets it run once, so onFinishSignal fires a single time even when cancel, the Cancel button
 * and the cancel listener all fire.
 */
package yo.host;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;

import app.styles.PermissionCallback;
import app.styles.PermissionUiController;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Localization;

/**
 * Asks for location access in steps: the message tells why, then the device location is asked
 * for and, from Android 10 on, the location in the background (which the wallpaper needs).
 * onFinishSignal tells when the wizard ends, whatever the answers.
 */
public class LocationPermissionWizard {
    public final Signal<Object> onFinishSignal = new Signal<>();
    private final PermissionUiController controller;
    private final int requestCode;
    private String message;
    private AlertDialog dialog;
    private boolean finished;

    public LocationPermissionWizard(PermissionUiController controller, int requestCode) {
        this.controller = controller;
        this.requestCode = requestCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void start() {
        // show() returns the shown dialog, which is kept so cancel can dismiss it.
        dialog = new AlertDialog.Builder(controller.getActivity())
                .setMessage(message)
                .setPositiveButton(Localization.get("Continue"), (d, which) -> requestLocation())
                .setNegativeButton(Localization.get("Cancel"), (d, which) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }

    public void cancel() {
        // The dialog is null before start and after Continue; then cancel only finishes.
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
    }

    private void requestLocation() {
        dialog = null;
        // Fine and coarse location are asked for together, but only the first result, the fine
        // one, is read.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        controller.request(requestCode, permissions, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // An empty result array counts as not granted.
                boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // SDK 29 is Android 10, where background location is a permission of its own;
                // below it, or when denied, the wizard ends here.
                if (granted && Build.VERSION.SDK_INT >= 29) {
                    requestBackgroundLocation();
                } else {
                    finish();
                }
            }
        });
    }

    private void requestBackgroundLocation() {
        controller.request(requestCode, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
                // The wizard ends whatever the answer.
                finish();
            }
        });
    }

    private void finish() {
        if (finished) {
            return;
        }
        finished = true;
        onFinishSignal.dispatch(null);
    }
}
