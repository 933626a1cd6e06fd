package kit.android.platform.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Whether the app may read a file: a "file" url's file must be readable; other urls carry their
 * own grant.
 */
public final class StorageAccess {
    private StorageAccess() {
    }

    public static boolean canRead(Context context, Uri uri) {
        // Content and other schemes return true with no check.
        if (!"file".equals(uri.getScheme())) return true;
        return uri.getPath() != null && new File(uri.getPath()).canRead();
    }
}
