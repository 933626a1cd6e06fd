package yo.host.dialog;

import android.app.AlertDialog;

import rs.lib.mp.locale.Localization;
import yo.activity.MainFragment;

/**
 * The rate dialog: a user who likes the app is sent to the review or the store page, one who
 * doesn't is asked to write to the app's makers.
 */
public class RateAppController {
    private MainFragment fragment;
    private AlertDialog dialog;

    public RateAppController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void open() {
        // Each open() replaces the held dialog, so dispose() dismisses only the latest one.
        dialog = new AlertDialog.Builder(fragment.getActivity())
                .setTitle(Localization.format("Rate {0}", Localization.appName()))
                .setMessage(Localization.get("Do you like the app?"))
                .setPositiveButton(Localization.get("Yes"), (d, which) -> fragment.openReviewOrStore())
                .setNegativeButton(Localization.get("No"), (d, which) -> fragment.getFeedbackController().open())
                .show();
    }

    /**
     * open() must not be called after this, because the fragment is dropped.
     */
    public void dispose() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        fragment = null;
    }
}
