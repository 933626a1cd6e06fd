package yo.host

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import app.styles.ActivityResultController
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.host.ui.landscape.repository.AuthorLandscapes

/**
 * Restores the user's landscapes: the user picks landscape files (kept by another app or a
 * backup), which become the user's own landscapes again. results tells OK when any came back.
 */
class Restorer(private val fragment: Fragment, private val controller: ActivityResultController) {
    enum class RestoreMode { RESTORATION }

    enum class RestoreResult { OK, CANCELLED }

    @JvmField
    val results = Signal<RestoreResult>()

    fun start(mode: RestoreMode) {
        controller.onResult.add(EventListener { result -> onResult(result) })
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        // Any file type may be picked, and several files at once.
        intent.type = "*/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        controller.launch(fragment, intent)
    }

    private fun onResult(result: ActivityResultController.ActivityResult) {
        val data = result.data
        val uris = ArrayList<String>()
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            // A single pick arrives in data and several arrive in clipData. Both are read.
            data.data?.let { uris.add(it.toString()) }
            val clip = data.clipData
            for (i in 0 until (clip?.itemCount ?: 0)) uris.add(clip!!.getItemAt(i).uri.toString())
        }
        uris.forEach { AuthorLandscapes.add(it) }
        // If nothing was picked, or the picker was closed, the result is CANCELLED. One or more
        // files gives OK.
        results.dispatch(if (uris.isEmpty()) RestoreResult.CANCELLED else RestoreResult.OK)
    }
}
