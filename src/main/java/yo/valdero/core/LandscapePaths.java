package yo.valdero.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The folders landscapes were kept in before storage picked by the user: 1 the user's own, 4 the
 * imported ones.
 */
public final class LandscapePaths {
    public static final int MY = 1;
    public static final int IMPORTED = 4;
    private final Context context;

    public LandscapePaths(Context context) {
        this.context = context;
    }

    public String getPath(int type) {
        File root = new File(Environment.getExternalStorageDirectory(), "YoWindow");
        // Every type but IMPORTED, MY included, maps to "YoWindow/landscapes".
        return new File(root, type == IMPORTED ? "imported" : "landscapes").getPath();
    }
}
