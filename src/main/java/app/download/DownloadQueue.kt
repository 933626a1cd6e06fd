package app.download

import java.util.ArrayList
import lib.core.queue.QueueTask
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.TaskEvent

/**
 * Keeps at most MAX_RUNNING file downloads going at once. A download is added when it starts and
 * leaves when it finishes; a queue task waits, in the order the tasks were started, until fewer
 * downloads run. Main thread only.
 */
class DownloadQueue {
    private val running = ArrayList<FileDownloadTask>()
    private val waiting = ArrayList<QueueTask>()

    private val onDownloadFinish = EventListener<TaskEvent> { e ->
        running.remove(e.task)
        releaseWaiting()
    }

    fun add(task: FileDownloadTask) {
        // A finished task would never signal finish again and would hold a slot forever. A task
        // already running is not counted twice.
        if (running.contains(task) || task.isFinished) return
        running.add(task)
        task.onFinishSignal.add(onDownloadFinish)
    }

    /**
     * A task to run before a download, so the download starts only when its turn comes.
     */
    fun getQueueTask(): QueueTask = object : QueueTask() {
        // Finishes at once while fewer than MAX_RUNNING downloads run; otherwise it waits for one
        // to finish.
        override fun doStart() {
            waiting.add(this)
            releaseWaiting()
        }

        // A cancelled waiter leaves the line and is never released.
        override fun doCancel() {
            waiting.remove(this)
        }
    }

    private fun releaseWaiting() {
        while (running.size < MAX_RUNNING && waiting.isNotEmpty()) {
            // removeAt(0) keeps first-come order, and the running count is checked again before
            // each release.
            waiting.removeAt(0).done()
        }
    }

    companion object {
        const val MAX_RUNNING = 2

        @JvmField
        val instance = DownloadQueue()

        fun getWaitTask(): QueueTask = instance.getQueueTask()
    }
}
