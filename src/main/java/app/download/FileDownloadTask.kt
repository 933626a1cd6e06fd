/*
 * Lets several callers share one download of the same url. doStart reuses the
 * FileDownloadMasterTask that DownloadCache holds for that url, or creates one, and subscribes to
 * its progress, error and finish signals. The master's outcome is mirrored here as cancel,
 * errorFinish, or done with targetFile set. doFinish unsubscribes and drops the master reference.
 */
package app.download

import android.net.Uri
import java.io.File
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import rs.lib.util.MiscUtils

open class FileDownloadTask(
        protected val url: String,
        val dir: File) : Task() {

    /**
     * Set before start. If true, the download request of a newly created master task is marked as manual.
     */
    var manual = false

    @JvmField var secondaryDir: File? = null
    var uri: Uri? = null
        private set
    protected var masterTask: FileDownloadMasterTask? = null
        private set
    var targetFile: File? = null

    init {
        rs.lib.mp.Platform.getThreadController().assertThread()
    }

    private val progressHandler = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            val task = checkNotNull(masterTask)
            progress(task.getUnits(), task.getTotalUnits())
        }
    }

    private val errorHandler = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            retranslateOnError(e as TaskEvent)
        }
    }

    private val finishHandler = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Cancellation is checked before the error, so a cancelled master cancels this task
            // even if it also holds an error.
            val task = checkNotNull(masterTask)
            if (task.isCancelled) {
                cancel()
                return
            }
            val error = task.getError()
            if (error != null) {
                errorFinish(error)
                return
            }
            targetFile = task.downloadedFile
            done()
        }
    }

    /**
     * Subclasses override this to supply a master with their own finishing steps.
     */
    protected open fun createMasterTask(): FileDownloadMasterTask {
        val task = FileDownloadMasterTask(url, dir)
        task.secondaryDir = this.secondaryDir
        return task
    }

    override fun doStart() {
        rs.lib.mp.Platform.getThreadController().assertThread()
        val uri = Uri.parse(this.url)
        var lastPathSegment = checkNotNull(uri.lastPathSegment)
        this.uri = Uri.parse("file://" + File(this.dir, lastPathSegment).absolutePath)
        var masterTask = DownloadCache.getInstance().findTask(this.url)
        this.masterTask = masterTask
        if (masterTask != null) {
            // A cached master that already failed has its error event passed to retranslateOnError
            // at once; a finished master without an error is an illegal state.
            if (masterTask.getError() != null) {
                val e = masterTask.getErrorEvent()
                if (e == null) {
                    throw IllegalStateException("errorEvent is null, error=" + getError() + ", task=" + masterTask)
                }
                retranslateOnError(e)
            } else {
                if (masterTask.isFinished()) {
                    throw IllegalStateException("masterTask is finished, url=" + masterTask.url)
                }
            }
        } else {
            masterTask = createMasterTask()
            this.masterTask = masterTask
            masterTask.manual = manual
        }
        // A master can be shared only when both use the same dir, because the downloaded file's
        // location comes from the master.
        if (!MiscUtils.equalsNullSafe(masterTask.dir.absolutePath, this.dir.absolutePath)) {
            throw IllegalStateException("cache paths mismatch, uri=" + this.url + ", dir=" + this.dir + ", masterTask.dir=" + masterTask.dir)
        }
        masterTask.onProgressSignal.add(this.progressHandler)
        masterTask.onErrorSignal.add(this.errorHandler)
        masterTask.onFinishSignal.add(this.finishHandler)
        // A master already running for another caller is not restarted.
        if (!masterTask.isRunning()) {
            masterTask.start()
        }
    }

    override fun doFinish(e: TaskEvent) {
        val task = this.masterTask
        if (task != null) {
            task.onProgressSignal.remove(this.progressHandler)
            task.onErrorSignal.remove(this.errorHandler)
            task.onFinishSignal.remove(this.finishHandler)
            this.masterTask = null
        }
    }
}
