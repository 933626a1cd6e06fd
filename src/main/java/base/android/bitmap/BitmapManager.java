/*
 * Keeps one process-wide LruCache of decoded bitmaps, weighed in bytes, so its budget is an eighth
 * of the VM's maximum heap. Call init() before getInstance(), which returns null until then.
 */
package base.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The app's bitmap memory: a cache of decoded bitmaps, sized to an eighth of the heap.
 */
public final class BitmapManager {
    private static BitmapManager instance;
    private final Context context;
    /**
     * For example, a 256 MB maxMemory gives a 32 MB budget; past it, the least recently used
     * entries are evicted.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    private BitmapManager(Context context) {
        this.context = context;
    }

    public static BitmapManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Keeping the application context means the singleton holds no activity.
        instance = new BitmapManager(context.getApplicationContext());
    }

    public LruCache<String, Bitmap> getCache() {
        return cache;
    }
}
