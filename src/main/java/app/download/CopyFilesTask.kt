/*
 * Moves a set of entries from srcDir to dstDir in two background steps: a copy of every relative
 * path, then deletion of the same paths under srcDir. doInit adds only the copy step. The delete
 * step is created and added from the copy step's finish callback, so deletion never starts unless
 * the copy reported true. A false result from either step ends the composite task with an error.
 */
package app.download

import java.io.File
import lib.core.AppLog
import rs.lib.mp.RsError
import rs.lib.mp.file.DirectoryUtils
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask

class CopyFilesTask(val srcDir: File, val dstDir: File, val relativePaths: Array<String>
) : CompositeTask() {

    /**
     * Whether copying the files succeeded.
     */
    var success = false
    /**
     * Stores the copy result in success first, so success is false after a failed copy; on failure
     * the task ends with an error and the source files stay in place.
     */
    private val copyFinishHandler: Task.Callback = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as (ThreadTask<Boolean>)
            success = checkNotNull(task.getResult())
            if (!success) {
                errorFinish(RsError("error", Localization.translate("Error")))
                return
            }
            val deleteTask = object : ThreadTask<Boolean>() {
                override fun doRun() {
                    var ok = true
                    for (path in this@CopyFilesTask.relativePaths) {
                        val file = File(this@CopyFilesTask.srcDir.absolutePath, path)
                        val deleteOk: Boolean
                        if (file.isDirectory) {
                            deleteOk = DirectoryUtils.deleteDir(file)
                        } else {
                            deleteOk = file.delete()
                        }
                        AppLog.info("File deleted: " + file.absolutePath + ", deleteOk=" + deleteOk)
                        // Every path is still tried after a failed delete; ok only records whether
                        // all of them succeeded.
                        ok = ok and deleteOk
                    }
                    result = ok
                }
            }
            deleteTask.onFinishCallback = this@CopyFilesTask.deleteFinishHandler
            this@CopyFilesTask.add(deleteTask)
        }
    }
    private val deleteFinishHandler: Task.Callback = object : Task.Callback {
        override fun onFinish(e: TaskEvent) {
            val task = e.task as (ThreadTask<Boolean>)
            val ok = checkNotNull(task.getResult())
            if (!ok) {
                errorFinish(RsError("error", Localization.translate("Error")))
            }
        }
    }

    override fun doInit() {
        super.doInit()
        val copyTask = object : ThreadTask<Boolean>() {
            override fun doRun() {
                val ok = DirectoryUtils.copyFiles(this@CopyFilesTask.srcDir, this@CopyFilesTask.dstDir, this@CopyFilesTask.relativePaths)
                result = ok
            }
        }
        copyTask.onFinishCallback = copyFinishHandler
        add(copyTask)
    }
}
