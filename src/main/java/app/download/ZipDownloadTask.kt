/*
 * Downloads "<fileName>_<version>.zip" from serverDirUrl into a directory under the app's files
 * dir and unpacks it into "<fileName>_<version>" next to the archive. The private MasterTask
 * checks whether that directory already exists locally. It unzips the downloaded archive in
 * completeDownload, deletes the archive, then removes directories of other versions before
 * finishing. Any unzip problem deletes the archive and the version directory and ends the task
 * with an error. The task adds itself to DownloadQueue on start and copies the master's targetDir
 * on finish.
 */
package app.download

import java.io.BufferedInputStream
import java.io.File
import java.util.zip.ZipInputStream
import lib.core.AppLog
import kit.android.AppContext
import rs.lib.mp.RsError
import rs.lib.mp.file.DirectoryUtils
import rs.lib.util.MiscUtils
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.TaskEvent
import rs.lib.platform.storage.FileUtils

class ZipDownloadTask(
        private val fileName: String,
        private val version: Int, serverDirUrl: String, localDirPath: String)
    : FileDownloadTask(serverDirUrl + "/" + fileName + "_" + version + ".zip", File(AppContext.instance.getContext().getFilesDir(), localDirPath)){
    /**
     * Copied from the master in doFinish. It is the unpacked directory, which may lie under
     * secondaryDir if that version was found there.
     */
    lateinit var targetDir: File
        private set

    init {
        setName("ZipDownloadTask()")
        this.secondaryDir = File(FileUtils.getSecondaryDir(AppContext.instance.getContext()), localDirPath)
    }

    override fun createMasterTask(): FileDownloadMasterTask {
        val task = MasterTask()
        task.secondaryDir = this.secondaryDir
        return task
    }

    override fun doStart() {
        DownloadQueue.instance.add(this)
        super.doStart()
    }

    override fun doFinish(e: TaskEvent) {
        val task = masterTask as MasterTask
        targetDir = task.targetDir
        super.doFinish(e)
    }

    private inner class MasterTask : FileDownloadMasterTask(this@ZipDownloadTask.url, this@ZipDownloadTask.dir) {
        lateinit var targetDir: File
        private var unzipping = false

        /**
         * For fileName "sky" and version 4, this checks dir/sky_4, then secondaryDir/sky_4. When
         * neither exists, targetDir points back at dir/sky_4, where unzipping will write.
         */
        override fun findExistingFile(): Boolean {
            val targetDirName = fileName + "_" + version
            targetDir = File(dir, targetDirName)

            var found = targetDir.exists()
            if (found) return found

            val osDir = this@MasterTask.secondaryDir
            targetDir = if (osDir != null) File(osDir, targetDirName) else File(dir, targetDirName)

            found = targetDir.exists()
            if (found) return found

            targetDir = File(this@ZipDownloadTask.dir, targetDirName)
            return false
        }

        private fun purgeOldVersions() {
            // Deletes entries named fileName plus one separator character and a different integer.
            // With version 4, sky_3 is removed and sky_4 stays; names whose suffix is not an
            // integer are logged and kept.
            val files = dir.listFiles() ?: return

            for (file in files) {
                val name = file.name
                AppLog.info("file: " + file.name)
                val s = fileName
                if (name.indexOf(s) != 0 || name.length == s.length) continue

                val versionIndexString = name.substring(s.length + 1)
                var versionIndex: Int
                try {
                    versionIndex = versionIndexString.toInt()
                } catch (e: NumberFormatException) {
                    AppLog.error("Unexpected versionIndex, name=" + name + ", versionIndexString=" + versionIndexString)
                    continue
                }

                if (version == versionIndex) continue

                AppLog.info("old version file detected, name=" + name + ", purging...")
                DirectoryUtils.deleteDir(file)
            }
        }

        /**
         * Deletes the archive, found through the outer task's file uri, and the version directory,
         * so a retry starts from nothing, then ends with an error. A malformed uri gives the same
         * error with a " 2" suffix.
         */
        private fun failUnzip(message: String, contents: String) {
            val zipUrl = this@ZipDownloadTask.uri.toString()
            AppLog.critical("ZipDownloadTask.unzipFiles(), " + message, "zipUrl=" + zipUrl + ", " + contents)
            unzipping = true
            try {
                var zipFile = java.io.File(java.net.URI(zipUrl))
                zipFile.delete()
                var versionDir = File(dir, fileName + "_" + version)
                if (versionDir.exists()) {
                    DirectoryUtils.deleteDir(versionDir)
                }
            } catch (e: java.net.URISyntaxException) {
                errorFinish(RsError("error", Localization.translate("Landscape load error") + " 2"))
                e.printStackTrace()
                return
            }

            errorFinish(RsError("error", Localization.translate("Landscape load error")))
        }

        private fun completeTask() {
            done()
        }

        private fun purgeAndComplete() {
            purgeOldVersions()
            completeTask()
        }

        private fun unzipFiles(path: String?) {
            var zipFile: java.io.File
            try {
                val uri = java.net.URI(path)
                zipFile = java.io.File(uri)

            } catch (e: java.net.URISyntaxException) {
                failUnzip("URISyntaxException", ("\n     e...\n     " + MiscUtils.stackTraceOf(e) + "\n     ").trimIndent())
                return
            }

            val zipIs: ZipInputStream
            try {
                zipIs = ZipInputStream(BufferedInputStream(java.io.FileInputStream(zipFile)))
            } catch (e: java.io.FileNotFoundException) {
                failUnzip("FileNotFoundException", "zipFile=" + zipFile)
                return
            }

            val buffer = ByteArray(8192)
            var count = 0
            try {
                while (true) {
                    val zipEntry = zipIs.nextEntry
                    if (zipEntry == null) break

                    val name = zipEntry.getName()

                    val file = File(targetDir, name)
                    // An entry whose canonical path does not fall under targetDir fails the whole
                    // unzip.
                    val targetDirPath = targetDir.canonicalPath + File.separator
                    if (!file.canonicalPath.startsWith(targetDirPath)) {
                        failUnzip("entry outside target dir", "outFileName=" + name)
                        return
                    }
                    // An existing file fails the unzip rather than being overwritten.
                    if (file.exists()) {
                        failUnzip("file already exists", "outFileName=" + name)
                        return
                    }

                    val os = java.io.FileOutputStream(file)
                    count++
                    try {
                        while (true) {
                            val n = zipIs.read(buffer)
                            if (n == -1) break
                            os.write(buffer, 0, n)
                        }
                    } finally {
                        os.close()
                    }
                }

            } catch (e: java.io.FileNotFoundException) {
                failUnzip("FileNotFoundException2", "zipFile=" + zipFile)
                return

            } catch (e: java.io.IOException) {
                failUnzip("ioException", ("\n     e...\n     " + MiscUtils.stackTraceOf(e) + "\n     ").trimIndent())
                return

            } finally {
                try {
                    zipIs.close()

                } catch (e: java.io.IOException) {
                    failUnzip("zis.close()", ("\n     e...\n     " + MiscUtils.stackTraceOf(e) + "\n     ").trimIndent())
                    return
                }

            }

            // An archive with no entries counts as a failure.
            if (count == 0) {
                failUnzip("No files found", "")
                return
            }

            // The directory must hold exactly as many items as entries written; otherwise check
            // throws IllegalStateException.
            val files = checkNotNull(targetDir.listFiles())
            check(files.size == count)
            // The archive is deleted only after a complete unzip, and other versions are purged
            // before done().
            zipFile.delete()
            purgeAndComplete()
        }

        override fun completeDownload() {
            // The archive location comes from the outer task's uri, which points at
            // dir/<fileName>_<version>.zip.
            val zipUrl = this@ZipDownloadTask.uri.toString()
            AppLog.info("ZipDownloadTask.completeDownload(), zipUrl: " + zipUrl)

            // mkdir creates only the last level; dir itself was created by startDownload.
            if (!targetDir.exists()) {
                targetDir.mkdir()
            }
            unzipFiles(zipUrl)
        }

        /**
         * Clears the unzipping flag set by failUnzip before starting a fresh download.
         */
        override fun retryDownload(asManual: Boolean) {
            if (unzipping) {
                unzipping = false
            }
            startDownload(asManual)
        }
    }

}
