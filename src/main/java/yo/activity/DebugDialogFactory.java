package yo.activity;

import android.app.AlertDialog;
import android.app.Dialog;

import yo.lib.mp.model.location.GeoLocationInfo;

/**
 * The debug dialog of the overflow menu (debug builds and test mode): the place shown, its id and
 * its landscape.
 */
public class DebugDialogFactory {
    private final MainAppController controller;

    public DebugDialogFactory(MainAppController controller) {
        this.controller = controller;
    }

    public Dialog createDialog() {
        GeoLocationInfo info = controller.getLocationModel().getInfo();
        // The place may not be known yet. The dialog still opens, with a note in place of the
        // details.
        String text = info == null ? "No location"
                : info.getName() + "\nid: " + info.getId() + "\nlandscape: " + info.getLandscapeId();
        // The null listener means OK only dismisses the dialog.
        return new AlertDialog.Builder(controller.getAndroidContext())
                .setTitle("Debug")
                .setMessage(text)
                .setPositiveButton("OK", null)
                .create();
    }
}
