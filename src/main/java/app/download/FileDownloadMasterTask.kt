/*
 * Downloads one URL into dir under the URL's last path segment, unless that file already exists in
 * dir or secondaryDir. The transfer goes through AndroidNetworking into a temporary
 * "<name>.download" file, which is renamed on completion. completeDownload then finishes the task,
 * and subclasses override it for their own post-processing. doStart registers the task in
 * DownloadCache, and doFinish removes it and cancels and destroys any live request. Construction,
 * start and retry are asserted on the controller thread.
 */
package app.download

import android.net.Uri
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.DownloadListener
import com.androidnetworking.interfaces.DownloadProgressListener
import java.io.File
import kotlin.math.roundToInt
import kit.android.AppContext
import lib.core.AppLog
import rs.lib.mp.Analytics
import rs.lib.mp.DebugFlags
import rs.lib.mp.RsError
import rs.lib.util.MiscUtils
import rs.lib.mp.locale.Localization
import rs.lib.mp.net.DownloadsMonitor
import rs.lib.mp.net.HttpClientHolder
import rs.lib.mp.net.InternetAccessLock
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

open class FileDownloadMasterTask(val url: String, val dir: File) : Task() {
    var secondaryDir: File? = null
    var downloadedFile: File? = null
    var manual = false
    private var request: ANRequest<*>? = null
    /**
     * Captured at construction so beta builds can log where two tasks for the same url were
     * created.
     */
    private val createTrace = Exception()

    init {
        AppContext.instance.get().threadController.assertThread()
        isUserCanRetryAfterError = true
        setName("FileDownloadMasterTask, url=" + this.url)
    }

    /**
     * String.format runs only when arguments are given, so a message containing % with no args is
     * logged literally.
     */
    protected fun logFormatted(message: String, vararg args: Any?) {
        var text = message
        if (args.size != 0) {
            text = String.format(text, *args)
        }

        AppLog.debug(LOG_TAG, super.toString() + "::" + text)
        log(text)
    }

    /**
     * Checks whether the file already exists in dir or in secondaryDir. If found, stores it in downloadedFile.
     */
    protected open fun findExistingFile(): Boolean {
        // Lookup order is dir, then secondaryDir. For a url ending in /a/b.zip, both checks look
        // for a file named b.zip, and the first hit becomes downloadedFile.
        val uri = Uri.parse(this.url)
        var lastPathSegment = checkNotNull(uri.lastPathSegment)
        var file = File(this.dir, lastPathSegment)

        var found = file.exists()

        if (found) {
            downloadedFile = file
            return found
        }
        if (secondaryDir != null) {
            file = File(secondaryDir, lastPathSegment)
            found = file.exists()

            if (found) {
                downloadedFile = file
                return found
            }

        }
        return found
    }

    protected open fun completeDownload() {
        done()
    }

    /**
     * Starts the download again after a failed attempt.
     */
    protected open fun retryDownload(asManual: Boolean) {
        // A request still set here is only logged; the new request replaces the reference.
        if (this.request != null) {
            AppLog.warn("doRetryDownload(), downloadRequest != null")
        }
        startDownload(asManual)
    }

    override fun doRetry(force: Boolean) {
        AppContext.instance.get().threadController.assertThread()
        // The error is cleared before the new attempt, and force is passed on as the manual flag.
        error = null
        retryDownload(force)
    }

    override fun doStart() {
        AppContext.instance.get().threadController.assertThread()
        DownloadCache.getInstance().add(this)
        if (findExistingFile()) {
            done()
            return
        }
        if (DebugFlags.isBeta) {
            // Beta builds keep one task per url in pendingTasks and log both creation traces when
            // a second task starts the same url.
            val pendingTasks = Companion.pendingTasks
            var key = this.url
            val pendingTask = pendingTasks[key]
            if (pendingTask != null) AppLog.severe("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", ("\n                        url=" + key + ", createTrace...\n                        " + MiscUtils.stackTraceOf(this.createTrace) + ", pendingTask.createTrace...\n                        " + MiscUtils.stackTraceOf(pendingTask.createTrace) + "\n                        ").trimIndent())
            pendingTasks.put(key, this)
        }
        startDownload(this.manual)
    }

    override fun doFinish(e: TaskEvent) {
        DownloadCache.getInstance().remove(this)
        if (DebugFlags.isBeta) {
            val key = this.url
            Companion.pendingTasks.remove(key)
        }
        val downloadRequest = this.request
        if (downloadRequest != null) {
            downloadRequest.setDownloadProgressListener(null)
            downloadRequest.cancel(true)
            downloadRequest.destroy()
            this.request = null
        }
    }

    protected fun startDownload(isManual: Boolean) {
        dir.mkdirs()
        val uri = Uri.parse(this.url)
        val name = checkNotNull(uri.lastPathSegment)
        val file = File(dir, name)
        // Data lands in "<name>.download" and only a successful rename exposes the final name, so
        // findExistingFile never sees a partial file. A leftover temp file from an earlier attempt
        // is deleted first.
        var outFile = File(dir, file.name + ".download")
        if (outFile.exists()) {
            outFile.delete()
        }
        val props = HashMap<String, String>()
        props.put("name", file.name)
        Analytics.instance.logEvent("download_file", props)
        AppLog.info("download_file, path=" + file.path)
        DownloadsMonitor.notifyStart(this.url, constructionStack, getName(), isManual)
        // With InternetAccessLock on, the task fails at once with no request made.
        if (InternetAccessLock.isInternetAccessLocked()) {
            val error = RsError("internetAccessLocked", Localization.translate("Update error"))
            error.setDetails("InternetAccessLock activated")
            errorFinish(error)
            return
        }
        // Responses come only from the network through the shared HTTP client; a manual start adds
        // a "manual: true" header.
        val builder = AndroidNetworking.download(this.url!!.toString(), outFile.parent, outFile.name).setTag(url).setOkHttpClient(HttpClientHolder.getClient()).getResponseOnlyFromNetwork().setPriority(Priority.MEDIUM)
        if (isManual) {
            builder.addHeaders("manual", "true")
        }

        val downloadRequest = builder.build()
        this.request = downloadRequest
        downloadRequest.setDownloadProgressListener(object : DownloadProgressListener {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                // Zero or unknown totals are ignored. Otherwise progress is a percentage: 512 of
                // 2048 bytes gives 25 of 100.
                if (totalBytes <= 0L) return
                if (isFinished) return
                var unit = (downloadedBytes * 100f / totalBytes).roundToInt()
                progress(unit, 100)
            }
        })
        downloadRequest.startDownload(object : DownloadListener {
            override fun onDownloadComplete() {
                downloadRequest.setDownloadProgressListener(null)
                AppLog.info("onDownloadComplete(), uri=" + url)

                // A cancelled task returns here, leaving the temp file unrenamed.
                if (isCancelled) return

                val renamed = outFile.renameTo(file)
                // downloadedFile is set even when the rename fails, but the task then ends with an
                // error.
                downloadedFile = file

                if (renamed) {
                    completeDownload()
                    return
                }

                logFormatted("downloadFile: ERROR renaming %s to %s", outFile.absolutePath, file.absolutePath)
                // With request cleared before errorFinish, doFinish has nothing left to cancel.
                this@FileDownloadMasterTask.request = null
                errorFinish(RsError("error", Localization.translate("Error"), "Error saving download file"))
            }

            override fun onError(error: ANError) {
                downloadRequest.setDownloadProgressListener(null)
                AppLog.info("onDownloadError(), error=" + error + ", uri=" + url)

                var message = Localization.translate("Network error")
                var errorCode = "loadError"
                // Only the "connectionError" detail maps to noConnection; every other failure is
                // reported as loadError.
                if ("connectionError" == error.getErrorDetail()) {
                    errorCode = "noConnection"
                    message = Localization.translate("No connection")
                }
                val rsError = RsError(errorCode, error, message)
                rsError.setDetails("url=" + url)

                this@FileDownloadMasterTask.request = null
                errorFinish(rsError)
            }
        })
    }

    override fun toString(): String {
        var name: String = this.url
        // Image urls are shortened to their file name in the description; other urls are kept
        // whole.
        if (name.endsWith(".png") || name.endsWith(".jpg")) {
            name = name.substring(name.lastIndexOf("/") + 1)
        }
        return super.toString() + ", resource=" + name
    }

    companion object {

        private const val LOG_TAG = "FileDownloadMasterTask"

        /**
         * Filled only in beta builds, keyed by url.
         */
        private val pendingTasks: MutableMap<String, FileDownloadMasterTask> = HashMap()
    }
}
