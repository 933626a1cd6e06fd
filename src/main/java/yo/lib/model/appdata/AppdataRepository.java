package yo.lib.model.appdata;

import android.content.SharedPreferences;

import kit.android.AppContext;
import rs.lib.mp.Platform;
import rs.lib.mp.time.TimeUtil;

/**
 * When each downloaded app-data file (a path under appdata/) was last used, and until when it is
 * kept: the time of use plus its expiration age. Background thread only.
 */
public final class AppdataRepository {
    /**
     * Downloaded textures are kept 30 days after their last use.
     */
    public static final long TEXTURE_EXPIRATION_AGE_MS = 30 * TimeUtil.DAY_MS;

    private SharedPreferences store() {
        // The name must match the one in PurgeAppdataFilesTask, which reads these entries.
        return AppContext.getInstance().getContext().getSharedPreferences("appdata_usage", 0);
    }

    public void markFileUsage(String path, long expirationAgeMs) {
        Platform.getBackgroundThread().checkThread();
        // The value stored is the time to delete after, not the time of use; for example, now plus
        // 30 days for a texture. commit writes synchronously.
        store().edit().putLong(path, TimeUtil.now() + expirationAgeMs).commit();
    }
}
