package yo.host.ui.landscape.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * What a file opened from another app holds, told by its type and name: a landscape file (".yla",
 * type "application/yowindow") or a photo.
 */
class LandscapeFileInfo {
    class Result(@JvmField val isLandscape: Boolean, @JvmField val isPhoto: Boolean)

    companion object {
        const val MIME_TYPE = "application/yowindow"
        const val EXTENSION = ".yla"

        /**
         * Null when the file can't be read.
         */
        @JvmStatic
        fun read(context: Context, uri: Uri): Result? {
            val resolver = context.contentResolver
            // A provider that throws here counts as giving no type.
            val type = try {
                resolver.getType(uri)
            } catch (e: RuntimeException) {
                null
            }
            val name = try {
                // Takes the first row's display name, and null when the cursor is empty.
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            } catch (e: RuntimeException) {
                null
            }
            // Only when neither the type nor the name is known does the file count as unreadable.
            if (type == null && name == null) return null
            // Either one is enough. E.g. "Hill.YLA" with type "application/zip" is a landscape,
            // since the extension test ignores case.
            val isLandscape = type == MIME_TYPE || name?.endsWith(EXTENSION, true) == true
            // A photo only when it isn't a landscape, so both flags are never true.
            return Result(isLandscape, !isLandscape && type?.startsWith("image/") == true)
        }
    }
}
