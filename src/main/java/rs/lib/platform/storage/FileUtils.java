package rs.lib.platform.storage;

import android.content.Context;

import java.io.File;

public final class FileUtils {

    /**
     * The app's folder on shared storage, where files may also be found; the internal files folder
     * when there is no shared storage.
     */
    public static File getSecondaryDir(Context context) {
        // Null when shared storage is not available; the internal folder is used then.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
