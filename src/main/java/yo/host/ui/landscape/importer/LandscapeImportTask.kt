package yo.host.ui.landscape.importer

import android.net.Uri
import kit.android.AppContext
import rs.lib.mp.task.ThreadTask
import yo.lib.gl.stage.landscape.LandscapeLoadTask
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Imports a landscape file (".yla": a zip of the landscape's folder, manifest.json and photo.jpg)
 * into a folder of the app. Once done, uri is the imported landscape's "file://" id; a landscape
 * that already is a folder is taken as it is.
 */
class LandscapeImportTask(uri: Uri) : ThreadTask<Uri>() {
    var uri: Uri = uri
        private set

    override fun doRun() {
        val source = uri
        // A "file" uri of an existing folder is a landscape already unpacked, and uri stays as it
        // is.
        if (source.scheme == "file" && File(source.path!!).isDirectory) return
        val context = AppContext.getInstance().context
        // The time makes each import's folder name distinct. The folder is made only when the
        // first file is written.
        val dir = File(context.filesDir, "landscape/imported_" + System.currentTimeMillis())
        try {
            val input = if (source.scheme == "file") FileInputStream(source.path!!)
            else context.contentResolver.openInputStream(source) ?: throw IOException("can't open $source")
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Only the entry's base name is kept: "a/b/photo.jpg" is written as
                    // "photo.jpg". A later entry with the same base name overwrites an earlier
                    // one.
                    val name = File(entry.name).name
                    if (entry.isDirectory || name.isEmpty()) continue
                    dir.mkdirs()
                    File(dir, name).outputStream().use { zip.copyTo(it) }
                }
            }
            // A zip without a manifest isn't taken.
            if (!File(dir, LandscapeLoadTask.MANIFEST_FILE).exists()) throw IOException("not a landscape: $source")
        } catch (e: IOException) {
            // Nothing half-imported is left behind on failure.
            dir.deleteRecursively()
            throw RuntimeException(e.message, e)
        }
        // uri changes only after a complete import.
        uri = Uri.fromFile(dir)
    }
}
