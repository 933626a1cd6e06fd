/*
 * Builds an Android share chooser for a landscape that pairs a short dynamic link with a JPEG
 * cover file. shareAsync runs on a main-thread scope: it starts the dynamic link task, meanwhile
 * produces a cover on the IO dispatcher from a cached thumbnail, a bundled asset or a local photo,
 * then awaits the link and exposes the cover through a FileProvider URI. Outcomes reach callers
 * only through the three nullable listeners, which clearCallbacks detaches. Covers are cached in a
 * "share" folder under the external cache directory, which is emptied once it holds three or more
 * files.
 */
package yo.host.ui.landscape.card

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import androidx.core.content.FileProvider
import lib.core.AppLog
import app.core.coroutines.CoroutineContexts
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.squareup.picasso.NetworkPolicy
import common.io.file.StreamFileWriter
import yo.landscape.catalog.LandscapeCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.DebugFlags
import rs.lib.mp.ErrorReporter
import rs.lib.mp.locale.Localization
import yo.activity.DynamicLinkCreator
import yo.host.picasso.PicassoBitmaps
import yo.host.picasso.PicassoUtil
import yo.host.ui.landscape.thumbnail.LandscapeThumbnails
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.host.worker.WorkerQueue
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

class LandscapeCardShareController(private val context: Context) {
    /**
     * Receives null for a missing cover or a failed link, or a message when FileProvider rejects a
     * cover file that exists.
     */
    var errorListener: ((String?) -> Unit)? = null
    /**
     * Gets true when sharing starts and false once both cover and link are ready, before the error
     * or intent outcome.
     */
    var progressListener: ((Boolean) -> Unit)? = null
    /**
     * Receives the finished chooser intent, only on full success.
     */
    var intentListener: ((Intent) -> Unit)? = null

    /**
     * Coroutines launched here resume on the main thread between their IO-dispatched steps, so
     * listeners are invoked on the main thread.
     */
    private val scope = CoroutineScope(CoroutineContexts.defaultContext + Dispatchers.Main)

    /**
     * Deletes every file once the count reaches MAX_FILES rather than trimming the oldest: two
     * cached files stay, a third wipes all three. A missing folder or unreadable listing leaves
     * things untouched.
     */
    private fun clearOldFiles(){
        val dir = getShareDir()
        if (!dir.exists()) return
        val oldFiles  = dir.listFiles()
        if (oldFiles == null) return

        if (oldFiles.size >= MAX_FILES){
            oldFiles.forEach { it.delete() }
        }
    }

    /**
     * Compresses at quality 60 into memory, then writes the bytes into the file's parent folder.
     * The bitmap is recycled whether or not compression succeeds, so callers must not use it
     * afterwards.
     */
    private fun saveBitmapAsJpeg(bitmap: Bitmap, file: File): Boolean {
        getShareDir().mkdirs()

        val baos = ByteArrayOutputStream()
        val res = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos)
        bitmap.recycle()
        baos.flush()
        if (!res) return false

        val inputStream = ByteArrayInputStream(baos.toByteArray())
        val result = StreamFileWriter.write(inputStream, file.parentFile, file.name)

        inputStream.close()
        baos.close()

        return result
    }

    @WorkerThread
    private fun downloadCoverImage(url: String, file: File): Boolean {
        // OFFLINE skips the network, so this returns false when Picasso has no cached copy of the
        // thumbnail.
        val requestCreator = PicassoUtil.instance.load(url).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
        val bitmap = PicassoBitmaps.loadSync(requestCreator) ?: return false
        val result = saveBitmapAsJpeg(bitmap, file)

        if (!result){
            AppLog.warning("LandscapeCardShareController", "problem saving file ${file.name}")
            return false
        }

        return result
    }

    /**
     * Files returned for sharing must lie under a path the "yo.app.fileprovider" provider is
     * configured for, otherwise getUriForFile throws in shareAsync.
     */
    private fun getShareDir(): File {
        return File(context.externalCacheDir, "share")
    }

    /**
     * Reuses an existing "<id>_cover.jpg" and downloads only when it is absent; null means no
     * cached thumbnail or a failed save.
     */
    @WorkerThread
    private fun createRemoteCover(landscapeItem: LandscapeViewItem): File? {
        val landscapeId = LandscapeCatalog.stripNativePrefix(landscapeItem.landscapeId)
        val cacheFile = File(getShareDir(), "${landscapeId}_cover.jpg")
        if (!cacheFile.exists() && !downloadCoverImage(LandscapeThumbnails.getThumbnailUrl(landscapeItem), cacheFile)) {
            return null
        }
        return cacheFile
    }

    @WorkerThread
    private fun createAssetCover(landscapeItem: LandscapeViewItem): File? {
        val landscapeId = LandscapeCatalog.stripNativePrefix(landscapeItem.landscapeId)
        // No bundled cover for this id gives no cover.
        val inputStream = try { context.assets.open("landscape/cover/$landscapeId.jpg") } catch (e: IOException) { return null }
        // The "_lr" suffix keeps the bundled cover apart from the downloaded one for the same id.
        val cacheFile = File(getShareDir(), "${landscapeId}_cover_lr.jpg")

        if (!cacheFile.exists()){
            // use closes the asset stream even if the write throws.
            val result = inputStream.use { StreamFileWriter.write(it, getShareDir(), cacheFile.name) }
            if (!result) {
                AppLog.warning("LandscapeCardShareController", "problem saving file ${cacheFile.name}")
                return null
            }
        } else {
            inputStream.close()
        }
        return cacheFile
    }

    /**
     * Photos no taller than MAX_COVER_HEIGHT are returned as the original file in the landscape
     * folder, not copied; taller ones are scaled down into the share folder.
     */
    @WorkerThread
    private fun createPhotoCover(landscapeItem: LandscapeViewItem): File? {
        val landscapeId = PhotoLandscape.parseShortId(landscapeItem.landscapeId)
        val cacheFile = File(getShareDir(), "${landscapeId}_cover.jpg")
        if (!cacheFile.exists()) {
            val landscapeDir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val photoFile = File(landscapeDir, "photo.jpg")

            if (!photoFile.exists()){
                return null
            }

            val options = BitmapFactory.Options()
            // Bounds-only decoding reads the size without allocating pixels; an unreadable file
            // leaves negative dimensions, which return null below.
            options.inJustDecodeBounds = true

            BitmapFactory.decodeFile(photoFile.absolutePath, options)

            val originalWidth = options.outWidth

            if (originalWidth < 0){
                return null
            }

            val originalHeight = options.outHeight

            if (originalHeight < 0){
                return null
            }

            if (originalHeight <= MAX_COVER_HEIGHT){
                return photoFile
            }

            val newHeight = MAX_COVER_HEIGHT
            // Keeps the aspect ratio: a 3000×2000 photo gives height 760 and width 760 / 2000 ×
            // 3000 = 1140.
            val newWidth = (newHeight / originalHeight.toFloat() * originalWidth).roundToInt()

            val requestCreator = PicassoUtil.instance.load("file://${photoFile.absolutePath}")
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .resize(newWidth, newHeight)

            val bitmap = PicassoBitmaps.loadSync(requestCreator)

            if (bitmap == null || !saveBitmapAsJpeg(bitmap, cacheFile)) {
                return null
            }
        }

        return cacheFile
    }

    @AnyThread
    private fun sendShareIntent(info: LandscapeInfo, uri: Uri?, url: String) {
        val shareTitle = Localization.translate("YoWindow Weather") + " | " + Localization.translate("Landscape")
        val itemTitle = checkNotNull(info.manifest.name)
        val title = shareTitle + " | " + Localization.translate(itemTitle)
        val shareText = Localization.translate("Landscape") + " \""+ Localization.translate(itemTitle) + "\" " + url + "\n#" +
                Localization.translate("YoWindow Weather") + "\n"

        val htmlShareText = """
            <a href="$url">${Localization.translate("Landscape")} "${Localization.translate(itemTitle)}"</a>
#${Localization.translate("YoWindow Weather")}
            <br/>
            """.trimIndent()

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        shareIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlShareText)

        // With a cover the file travels as EXTRA_STREAM under a custom MIME type; without one only
        // the text is shared as text/html.
        if (uri != null) {
            shareIntent.type = "application/yowindow"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            shareIntent.type = "text/html"
        }

        // NEW_TASK lets the chooser be started from a non-activity context.
        shareIntent.flags = shareIntent.flags.or(Intent.FLAG_ACTIVITY_NEW_TASK)

        val chooser = Intent.createChooser(shareIntent, Localization.translate("Share"))
        intentListener?.invoke(chooser)
    }

    @AnyThread
    internal suspend fun createCoverFile(landscapeItem: LandscapeViewItem): File?{
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)){
            return withContext(Dispatchers.IO) {
                clearOldFiles()
                createPhotoCover(landscapeItem)
            }
        }

        // Unlike the photo branch, this cleanup runs on the caller's dispatcher, the main thread
        // when called from shareAsync.
        clearOldFiles()
        var cover = withContext(Dispatchers.IO) {
            createRemoteCover(landscapeItem)
        }

        if (cover == null) {
            cover = withContext(Dispatchers.IO) {
                createAssetCover(landscapeItem)
            }
        }

        return cover
    }

    @AnyThread
    internal suspend fun createDynamicLinkAsync(landscapeItem: LandscapeViewItem): Deferred<Task<ShortDynamicLink>> {
        val info = checkNotNull(landscapeItem.landscapeInfo)
        return scope.async {
            val channel = Channel<Unit>()
            val task = DynamicLinkCreator.createDynamicLink(info)
            // The completion listener runs on the main executor and wakes the receive below,
            // turning the Play Services callback into a suspension.
            task.addOnCompleteListener(WorkerQueue.mainExecutor()) { channel.trySend(Unit) }
            // Suspends until the task's completion listener signals the channel
            channel.receive()
            AppLog.warning("LandscapeCardShareController", "dynamic link task finished ${task.isSuccessful}")
            task
        }
    }

    @AnyThread
    fun clearCallbacks(){
        this.errorListener = null
        this.progressListener = null
        this.intentListener = null
    }

    @AnyThread
    fun shareAsync(landscapeItem: LandscapeViewItem): Job {
        return scope.launch {
            progressListener?.invoke(true)
            val dynamicLinkTask = createDynamicLinkAsync(landscapeItem)
            val cover = createCoverFile(landscapeItem)
            val task = dynamicLinkTask.await()
            progressListener?.invoke(false)

            val uri: Uri? = if (cover != null) {
                try {
                    FileProvider.getUriForFile(context, "yo.app.fileprovider", cover)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AppLog.warning("LandscapeCardShareController", "shareAsync: error getting uri from FileProvider")
                    AppLog.exception(e)

                    // A missing file is only reported to ErrorReporter with no listener call; an
                    // existing file that the provider rejects is surfaced to the user.
                    if (cover.exists().not()) {
                        ErrorReporter.setTag("cover_file", cover.absolutePath)
                        ErrorReporter.reportException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        errorListener?.invoke("Failed to find configured root")
                    }

                    null
                }
            } else {
                null
            }

            // A null cover is an error; a cover without a URI has already been handled above, so
            // neither outcome sends an intent.
            if (cover == null) {
                errorListener?.invoke(null)
            } else if (uri != null) {
                if (task.isSuccessful) {
                    var url: Uri? = task.result?.shortLink

                    // The debug flag swaps in the preview link; a null link becomes the string
                    // "null" in the shared text.
                    if (DebugFlags.previewLinks){
                        url = task.result?.previewLink
                    }

                    val urlString = url.toString()
                    AppLog.warning("LandscapeCardShareController", "shareAsync: sending url=$urlString, cover=$uri")
                    val info = checkNotNull(landscapeItem.landscapeInfo)
                    sendShareIntent(info, uri, urlString)
                } else {
                    AppLog.warning("LandscapeCardShareController", "problem preparing a dynamic link")
                    errorListener?.invoke(null)
                }
            }
        }
    }

    companion object {
        /**
         * Pixel height limit for photo covers; taller photos are scaled down to exactly this
         * height.
         */
        private const val MAX_COVER_HEIGHT = 760

        /**
         * File count in the share folder at which clearOldFiles deletes all of them.
         */
        private const val MAX_FILES = 3
    }
}
