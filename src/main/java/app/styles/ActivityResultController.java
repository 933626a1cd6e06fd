/*
 * Starts activities with a request code and routes their results back to callers. handleResult
 * must be called by the host with each returned result. It hands the result to a listener
 * registered for that exact code or, failing that, to the one-shot onResult signal when the code
 * equals the controller's default. Each result is wrapped in an ActivityResult whose ok flag is
 * derived from RESULT_OK. When no app can handle an intent, the failure is logged and shown as a
 * short toast instead of being thrown.
 */
package app.styles;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import lib.core.AppLog;
import rs.lib.mp.event.Signal;

import rs.lib.mp.event.EventListener;

/**
 * Gives access to the Activity or Fragment activity start result
 */
public class ActivityResultController {
    /**
     * Snapshot of one result; args holds the extra values the host passed to handleResult,
     * unchanged.
     */
    public static class ActivityResult {
        public int requestCode;
        public Intent data;
        public boolean ok;
        public Object[] args;
        public int resultCode;
    }
    /**
     * Activity result
     */
    public Signal<ActivityResult> onResult = new Signal<ActivityResult>();
    private SparseArray<EventListener<ActivityResult>> callbacks = new SparseArray<EventListener<ActivityResult>>();
    /**
     * Default request code used by launch and startActivityWithCode and checked last in
     * handleResult; 0x11 is 17 unless the constructor overrides it.
     */
    private int requestCode = 0x11;

    public ActivityResultController() {
    }

    public ActivityResultController(int defaultRequestCode) {
        this.requestCode = defaultRequestCode;
    }

    private static ActivityResult createResult(int requestCode, int resultCode, Intent data, Object... extras) {
        ActivityResult result = new ActivityResult();
        result.requestCode = requestCode;
        result.data = data;
        // ok is true only for RESULT_OK; a cancelled or custom result gives false, while
        // resultCode keeps the raw value.
        result.ok = Activity.RESULT_OK == resultCode;
        result.args = extras;
        result.resultCode = resultCode;
        return result;
    }

    private void deliverResult(int requestCode, int resultCode, Intent data, Object... extras) {
        ActivityResult r = createResult(requestCode, resultCode, data, extras);
        onResult.dispatch(r);
        // Listeners are cleared after each dispatch, so an onResult subscription hears one result
        // only and must be added again before the next launch.
        onResult.removeAll();
    }

    public void dispose() {
        onResult.removeAll();
        callbacks.clear();
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data, Object... extras) {
        AppLog.logf("ActivityResultController", "onActivityResult: code=%d, result=%d, data=%s", requestCode, resultCode, data);
        // Per-code listeners take priority: if a registered code also equals the default, onResult
        // is not dispatched. Registered listeners stay in place across results.
        if (callbacks.get(requestCode) != null) {
            callbacks.get(requestCode).onEvent(createResult(requestCode, resultCode, data, extras));
            return true;
        } else if (requestCode == this.requestCode) {
            deliverResult(requestCode, resultCode, data, extras);
            return true;
        }
        // false tells the host the code is not handled by this controller.
        return false;
    }

    public void register(int requestCode, EventListener<ActivityResult> callback) {
        // Replaces any listener already registered for this code.
        callbacks.put(requestCode, callback);
    }

    /**
     * Starts Activity
     */
    public void launchForResult(int requestCode, Fragment fragment, Intent intent) {
        AppLog.logf("ActivityResultController", "start: code=%d, %s", requestCode, intent);
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
            String textString = "No activity or application found to handle";
            // The toast names the intent action when one is set, otherwise it ends with " the
            // intent".
            if (intent.getAction() != null) {
                textString = textString + ": " + intent.getAction();
            } else {
                textString = textString + " the intent";
            }

            Toast.makeText(fragment.getActivity(), textString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as launch but started from an Activity, always with the default request code.
     */
    public void startActivityWithCode(Activity activity, Intent intent) {
        AppLog.logf("ActivityResultController", "start: code=%d, %s", this.requestCode, intent);
        try {
            activity.startActivityForResult(intent, this.requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
            String textString = "No activity or application found to handle";
            if (intent.getAction() != null) {
                textString = textString + ": " + intent.getAction();
            } else {
                textString = textString + " the intent";
            }

            Toast.makeText(activity, textString, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts activity in fragment
     */
    public void launch(Fragment fragment, Intent intent) {
        launchForResult(this.requestCode, fragment, intent);
    }
}
