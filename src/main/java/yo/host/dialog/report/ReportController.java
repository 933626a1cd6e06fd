/*
 * open builds and shows the dialog, and its dismiss listener clears the dialog and dispatches
 * onCloseSignal however the dialog goes. dispose removes the listeners before dismissing, so
 * disposing sends them no close event.
 */
package yo.host.dialog.report;

import android.app.AlertDialog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.locale.Localization;
import yo.activity.MainFragment;

/**
 * "Problem?": the user reports a problem by writing to the app's makers. onCloseSignal tells when
 * the dialog goes.
 */
public class ReportController {
    public final Signal<Event> onCloseSignal = new Signal<>();
    private final MainFragment fragment;
    private AlertDialog dialog;

    public ReportController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void open() {
        dialog = new AlertDialog.Builder(fragment.getActivity())
                .setTitle(Localization.get("Problem?"))
                .setMessage(Localization.get("Tell us what went wrong."))
                .setPositiveButton(Localization.get("Write to us"), (d, which) -> fragment.getFeedbackController().open())
                .setNegativeButton(Localization.get("Cancel"), null)
                .create();
        // Runs on either button, on back, or on dismiss(), since each of them dismisses the
        // dialog.
        dialog.setOnDismissListener(d -> {
            dialog = null;
            onCloseSignal.dispatch(Event.create());
        });
        dialog.show();
    }

    public void dispose() {
        onCloseSignal.removeAll();
        // Null before open and after the dialog has gone.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
