package yo.host.ui.landscape.thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import yo.lib.model.landscape.LoadShowcaseTask

/**
 * Downloads thumbnails off the main thread and keeps them by address and size; the callback runs
 * on the main thread with the bitmap, or null when it can't be had.
 */
object ThumbnailDownloader {
    private val executor = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())
    private val cache = HashMap<String, Bitmap>()

    /**
     * The key joins url and size, e.g. "u@200x150", so each size is cached separately.
     */
    fun cached(url: String, width: Int, height: Int): Bitmap? = synchronized(cache) { cache["$url@${width}x$height"] }

    fun load(url: String, width: Int, height: Int, callback: (Bitmap?) -> Unit) {
        // A cache hit calls back synchronously on the caller's thread instead of posting.
        cached(url, width, height)?.let { return callback(it) }
        executor.execute {
            val bitmap = try {
                val bytes = LoadShowcaseTask.fetch(url)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { Bitmap.createScaledBitmap(it, width, height, true) }
            } catch (e: Exception) {
                null
            }
            // Failures are not cached, so the next load tries again.
            if (bitmap != null) synchronized(cache) { cache["$url@${width}x$height"] = bitmap }
            main.post { callback(bitmap) }
        }
    }
}
