/*
 * Reads the "appdata_usage" preferences that AppdataRepository.markFileUsage fills, each file path
 * mapped to its keep-until time. For each expired entry, it deletes the file and drops the key
 * through one editor.
 */
package yo.lib.model.appdata;

import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

import kit.android.AppContext;
import rs.lib.mp.task.ThreadTask;
import rs.lib.mp.time.TimeUtil;

/**
 * Deletes the downloaded app-data files whose keeping time (see AppdataRepository) has passed.
 */
public final class PurgeAppdataFilesTask extends ThreadTask<Object> {
    @Override
    protected void doRun() {
        SharedPreferences store = AppContext.getInstance().getContext().getSharedPreferences("appdata_usage", 0);
        long now = TimeUtil.now();
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            // Only Long values count, and a time equal to now is still kept.
            if (entry.getValue() instanceof Long && (Long) entry.getValue() < now) {
                new File(entry.getKey()).delete();
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }
}
