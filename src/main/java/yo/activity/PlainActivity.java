package yo.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import rs.lib.mp.locale.Localization;

/**
 * The plainest form of a screen the main screen opens: its title, and back returns.
 */
public abstract class PlainActivity extends AppCompatActivity {
    protected abstract String getScreenTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getScreenTitle() gives a key; Localization turns it into the text used for both the bar
        // and the body.
        String title = Localization.get(getScreenTitle());
        setTitle(title);
        // The screen has no layout: a single TextView with the title fills it.
        TextView view = new TextView(this);
        view.setText(title);
        setContentView(view);
    }
}
