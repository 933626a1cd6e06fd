/*
 * Logs whether the Distribute feature is enabled when an App Center async boolean result arrives,
 * through one shared instance.
 */
package app;

import com.microsoft.appcenter.utils.async.AppCenterConsumer;

import lib.core.AppLog;

final class DistributeListener implements AppCenterConsumer<Boolean> {
    public static final DistributeListener INSTANCE = new DistributeListener();

    @Override
    public final void accept(Boolean enabled) {
        AppLog.log("Distribute enabled=" + enabled.booleanValue());
    }
}
