package common.io.file

import java.io.File
import java.io.IOException
import java.io.InputStream

object StreamFileWriter {
    /**
     * Copies the stream into dir/name, making dir; false when it can't be written.
     */
    @JvmStatic
    fun write(input: InputStream, dir: File?, name: String): Boolean {
        if (dir == null) return false
        return try {
            // The result of mkdirs is ignored. A missing dir makes the write below throw, so the
            // method returns false.
            dir.mkdirs()
            // use closes the output file only. The input stream stays open for the caller.
            File(dir, name).outputStream().use { input.copyTo(it) }
            true
        } catch (e: IOException) {
            false
        }
    }
}
