package yo.host.picasso

import android.graphics.Bitmap
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kit.android.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yo.host.widgets.WidgetSync
import java.io.IOException

/**
 * The app's one Picasso: the one the widgets and notifications share, made on first use.
 */
object PicassoUtil {
    @JvmStatic
    val instance: Picasso
        get() {
            // Starts WidgetSync before reading its Picasso, so the instance exists on every call.
            WidgetSync.start(AppContext.getInstance().context)
            return WidgetSync.getPicasso()
        }
}

/**
 * A request's bitmap, loaded on the calling (worker) thread; null when it fails.
 */
object PicassoBitmaps {
    @JvmStatic
    fun loadSync(requestCreator: RequestCreator): Bitmap? {
        return try {
            // get() blocks, and Picasso refuses it on the main thread, so callers must be on a
            // worker thread.
            requestCreator.get()
        } catch (e: IOException) {
            null
        }
    }
}

/**
 * A request's bitmap, loaded off the main thread; null when it fails.
 */
object RequestCreatorUtil {
    /**
     * Runs on the IO dispatcher because loadSync blocks.
     */
    suspend fun await(requestCreator: RequestCreator): Bitmap? = withContext(Dispatchers.IO) {
        PicassoBitmaps.loadSync(requestCreator)
    }
}
