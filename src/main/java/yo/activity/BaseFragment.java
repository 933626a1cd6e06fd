package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * The base of the main screen's fragment: its root view (null once destroyed), whether it is
 * disposed or paused, and the activity's signals it takes: back, window focus, new intents and
 * the end of a resume.
 */
public abstract class BaseFragment extends Fragment {
    protected boolean isDisposed;
    protected boolean isPaused;
    protected View rootView;

    /**
     * True also before a view is made, not only after it is destroyed.
     */
    public boolean isDestroyedView() {
        return rootView == null;
    }

    /**
     * True when back was used here.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Empty hooks: a subclass overrides only the signals it needs.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPostResume() {
    }
}
