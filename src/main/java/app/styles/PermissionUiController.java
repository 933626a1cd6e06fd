/*
 * Runs runtime permission requests for one Fragment or Activity and routes the results to
 * callbacks keyed by request code. A code has either a long-lived default callback, registered up
 * front and used by requestPermissions, or a one-shot pending callback. request stores a pending
 * callback only when the code has no default and some permission is still missing. The host must
 * forward onRequestPermissionsResult here; a pending callback is consumed on delivery, while a
 * default one stays. If every permission is already held, or the device is below API 23, the
 * callback runs at once with no system prompt.
 */
package app.styles;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import lib.core.AppLog;

import rs.lib.mp.Analytics;
import rs.lib.util.ArrayUtil;

public class PermissionUiController {
    /**
     * Only one of fragment and activity is set by the constructors; when resolving the host,
     * fragment is checked first.
     */
    private Fragment fragment;
    private Activity activity;

    /**
     * Callback executed by default when the result comes
     */
    private SparseArray<PermissionCallback> defaultCallbacks = new SparseArray<PermissionCallback>();

    /**
     * Callbacks that are called just once
     */
    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<PermissionCallback>();

    public PermissionUiController(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionUiController(Activity activity) {
        this.activity = activity;
    }

    private void addPendingCallback(int requestCode, PermissionCallback callback) {
        // Only one one-shot request per code may be in flight; a second request before the result
        // arrives throws.
        if (isRequestPending(requestCode)) {
            throw new IllegalStateException("Permission is already being requested on this code, requestCode=" + requestCode);
        }

        pendingCallbacks.put(requestCode, callback);
    }

    public void dispose() {
        fragment = null;
        activity = null;
        pendingCallbacks.clear();
        // The controller must not be used after dispose, since later pending lookups would
        // dereference this null map.
        pendingCallbacks = null;
        defaultCallbacks.clear();
    }

    public Activity getActivity() {
        if (fragment != null) {
            // Returns null while the fragment is not attached to an activity.
            return fragment.getActivity();
        } else {
            return activity;
        }
    }

    /**
     * Returns true if default callback is registered for the code
     */
    public boolean isRegistered(int requestCode) {
        return defaultCallbacks.get(requestCode) != null;
    }

    /**
     * Returns true if the code is this controller's: a request on it is pending or a default
     * callback is registered for it.
     */
    public boolean isOwnRequestCode(int requestCode) {
        return isRequestPending(requestCode) || isRegistered(requestCode);
    }

    /**
     * Returns true if callback is registered for the code
     */
    public boolean isRequestPending(int requestCode) {
        return pendingCallbacks.get(requestCode) != null;
    }

    /**
     * Callback received permission access result
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLog.tracef("PermissionUiController", "onRequestPermissionsResult: code=%d", requestCode);

        // Only the first permission is examined for analytics: if it is fine location, its grant
        // or denial is logged, and other entries go unreported.
        if (permissions.length != 0 && "android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
            boolean accessAllowed = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            String action
                    = accessAllowed ? "geo_location_access_allowed" : "geo_location_access_denied";
            Analytics.logEvent(action, null);
        }

        PermissionCallback defaultCallback = defaultCallbacks.get(requestCode);
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback == null && defaultCallback == null) {
            // A result with no callback of either kind throws instead of being dropped.
            throw new IllegalStateException("callback not found for code, requestCode=" + requestCode);
        }

        // A pending one-shot callback takes precedence over the default and is removed before it
        // runs, so the code is free for a new request even if the callback throws.
        if (callback != null) {
            pendingCallbacks.remove(requestCode);
        } else {
            callback = defaultCallback;
        }

        callback.onResult(grantResults);
    }

    /**
     * Registers callback function which is executed on the permission request result
     */
    public void registerCallback(int requestCode, PermissionCallback callback) {
        // A code cannot hold both kinds of callback, and a default cannot be replaced; a second
        // registration throws.
        if (defaultCallbacks.get(requestCode) != null) {
            throw new IllegalArgumentException("Default callback already registered for " + requestCode);
        }

        if (pendingCallbacks.get(requestCode) != null) {
            throw new IllegalArgumentException("Callback already registered for " + requestCode);
        }

        defaultCallbacks.put(requestCode, callback);
    }

    /**
     * Requests permissions and calls registered default callback after
     */
    public void requestPermissions(int requestCode, String[] permission) {
        AppLog.tracef("PermissionUiController", "requestPermissions: code=%d, perm=%s", requestCode, ArrayUtil.toString(permission));
        final PermissionCallback callback = defaultCallbacks.get(requestCode);
        // requestPermissions needs registerCallback to have been called first for this code.
        if (callback == null) {
            throw new IllegalStateException("No default callback for request code " + requestCode);
        }

        request(requestCode, permission, callback);
    }

    /**
     * Requests permission and calls callback after
     */
    @TargetApi(23)
    public void request(int requestCode, final String[] permission, PermissionCallback callback) {
        AppLog.tracef("PermissionUiController", "requestPermissions: code=%d, perm=%s", requestCode, ArrayUtil.toString(permission));

        int[] permResult = new int[permission.length];

        // Below API 23 permissions are granted at install time, so every entry reports
        // PERMISSION_GRANTED without a check.
        if (Build.VERSION.SDK_INT < 23) {
            for (int i = 0; i < permission.length; i++) {
                permResult[i] = PackageManager.PERMISSION_GRANTED;
            }
            callback.onResult(permResult);
        } else {
            boolean havePermission = true;
            // Each permission's state is recorded; one missing entry is enough to prompt, e.g.
            // [granted, denied] leads to a system request for both.
            for (int i = 0; i < permission.length; i++) {
                String permissionItem = permission[i];
                int granted = ContextCompat.checkSelfPermission(getActivity(), permissionItem);
                permResult[i] = granted;
                if (havePermission && granted != PackageManager.PERMISSION_GRANTED) {
                    havePermission = false;
                }
            }

            if (havePermission) {
                callback.onResult(permResult);
            } else {
                // With a default present, onRequestPermissionsResult falls back to it, so nothing
                // needs storing.
                if (defaultCallbacks.get(requestCode) == null) {
                    // register callback only for the request which is not handled by default callback
                    addPendingCallback(requestCode, callback);
                }

                // The system answers asynchronously through the host's onRequestPermissionsResult,
                // which must pass the same code to this controller.
                if (fragment != null) {
                    fragment.requestPermissions(permission, requestCode);
                } else {
                    activity.requestPermissions(permission, requestCode);
                }
            }
        }
    }
}
