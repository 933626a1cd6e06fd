/*
 * Hosts MainFragment in a single-fragment activity whose constructor already asks the app host to
 * load. Back presses go to the fragment first and reach the default handling only when the
 * fragment doesn't consume them. The paused flag and onPauseSignal publish the pause state.
 * configurationSignal republishes configuration changes as ConfigurationChangeEvent. Alarm mode
 * switches the lock-screen and keep-screen-on flags together, on and off.
 */
package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import app.ui.SingleFragmentActivity;
import rs.lib.mp.AsyncResources;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.app.R;
import yo.host.AppHost;

/**
 * The launcher activity: it shows the main screen (MainFragment) once the host has loaded, and
 * hands it back presses, new intents, window focus and the end of resumes. In alarm mode it
 * shows over the lock screen and turns the screen on.
 */
public class MainActivity extends SingleFragmentActivity<MainFragment> {
    public final Signal<Event> onPauseSignal = new Signal<>();
    public final Signal<Event> configurationSignal = new Signal<>();
    /**
     * Starts true because the activity isn't resumed before onResume runs.
     */
    private boolean paused = true;
    private boolean alarmMode;

    public MainActivity() {
        // The host load is requested while the activity object is built, before onCreate, and is
        // handed to the base activity as its async resources.
        super(new AsyncResources(AppHost.getInstance().requestLoad()), R.id.main_fragment);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.main_activity);
    }

    @Override
    protected MainFragment doCreateFragment(Bundle savedInstanceState) {
        return new MainFragment();
    }

    @Override
    protected void doBackPressed() {
        MainFragment fragment = getFragment();
        // The fragment can be absent, hence the null checks here and in the forwarding methods
        // below. A true return means the fragment consumed the press.
        if (fragment != null && fragment.onBackPressed()) {
            return;
        }
        super.doBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MainFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MainFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        MainFragment fragment = getFragment();
        if (fragment != null) {
            fragment.onPostResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        // The flag is set and the signal sent before super.onPause, so listeners see the activity
        // as paused while it is still pausing.
        paused = true;
        onPauseSignal.dispatch(Event.create());
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        configurationSignal.dispatch(new ConfigurationChangeEvent(configuration));
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isAlarmMode() {
        return alarmMode;
    }

    public void enterAlarmMode() {
        alarmMode = true;
        setLockScreenFlags(true);
    }

    public void exitAlarmMode() {
        alarmMode = false;
        setLockScreenFlags(false);
    }

    private void setLockScreenFlags(boolean on) {
        // setShowWhenLocked and setTurnScreenOn exist only from API 27. On older versions, only
        // the keep-screen-on window flag changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        }
        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
