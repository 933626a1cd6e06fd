/*
 * Opens a mail app with the feedback address and a localized subject. When no app can take the
 * mailto intent, a long toast shows the address instead.
 */
package yo.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import rs.lib.mp.locale.Localization;

/**
 * Lets the user write to the app's makers: an e-mail to the feedback address.
 */
public class FeedbackController {
    public static final String ADDRESS = "feedback@skyapp.example";
    private final MainFragment fragment;

    public FeedbackController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void open() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ADDRESS));
        intent.putExtra(Intent.EXTRA_SUBJECT, Localization.get("Problem?"));
        try {
            fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A mailto ACTION_SENDTO intent resolves only to apps that handle that scheme. On a
            // device with none, startActivity throws and this fallback runs.
            Toast.makeText(fragment.getActivity(), ADDRESS, Toast.LENGTH_LONG).show();
        }
    }
}
