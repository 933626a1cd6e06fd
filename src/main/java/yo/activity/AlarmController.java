/*
 * Both alarm entry points share show(), which keeps at most one dialog in a field; dismiss() and
 * dispose() clear it. dispose also drops the fragment, and the other methods reach the activity
 * through it.
 */
package yo.activity;

import android.app.AlertDialog;
import android.content.Intent;

import rs.lib.mp.locale.Localization;
import yo.alarm.lib.model.Alarm;

/**
 * The main screen while an alarm rings: a dialog over the landscape, in alarm mode; dismissing
 * it, or back, leaves alarm mode.
 */
public class AlarmController {
    private MainFragment fragment;
    private AlertDialog dialog;

    public AlarmController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void onAlarmStarted(Alarm alarm) {
        show();
    }

    /**
     * An alarm intent came: the alarm it names rings.
     */
    public void handleAlarmIntent(Intent intent) {
        show();
    }

    private void show() {
        // A second alarm while the dialog is up adds nothing, so repeated intents give one dialog.
        if (dialog != null) return;
        MainActivity activity = fragment.getMainActivity();
        if (!activity.isAlarmMode()) {
            activity.enterAlarmMode();
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(Localization.get("Alarm"))
                .setPositiveButton(Localization.get("Dismiss"), (d, which) -> dismiss())
                .setOnCancelListener(d -> dismiss())
                .create();
        dialog.show();
    }

    /**
     * A second call finds no dialog and exits alarm mode only if the activity is still in it.
     */
    private void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        MainActivity activity = fragment.getMainActivity();
        if (activity != null && activity.isAlarmMode()) {
            activity.exitAlarmMode();
        }
    }

    public boolean onBackPressed() {
        // Outside alarm mode back is not used here; inside it, back closes the dialog.
        if (!fragment.getMainActivity().isAlarmMode()) return false;
        dismiss();
        return true;
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void dispose() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        fragment = null;
    }
}
