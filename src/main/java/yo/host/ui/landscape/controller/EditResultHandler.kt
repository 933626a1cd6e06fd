package yo.host.ui.landscape.controller

import android.app.Activity
import android.content.Intent
import android.net.Uri
import yo.host.ui.landscape.editor.FunSignal
import yo.host.ui.landscape.organizer.model.ActivityRequest
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Opens the photo editor on the user's landscape (request 7) or on its properties (5) and reads
 * back what the editor did: onLandscapeEdited gets the edited landscape's id.
 */
class EditResultHandler {
    /**
     * Gets each editor request this handler builds, carrying the request code and the landscape id
     * as its uri.
     */
    @JvmField
    val onOpenRequest = FunSignal<ActivityRequest>()

    @JvmField
    val onLandscapeEdited = FunSignal<String>()

    /**
     * Request 7 opens the editor on the landscape itself.
     */
    fun edit(item: LandscapeViewItem) = open(7, item)

    fun openProperties(item: LandscapeViewItem) = open(5, item)

    private fun open(requestCode: Int, item: LandscapeViewItem) {
        val request = ActivityRequest(requestCode)
        // The landscape id travels as the request's data uri.
        request.uri = Uri.parse(item.landscapeId)
        onOpenRequest.dispatch(request)
    }

    /**
     * True when the result was the editor's (requests 5, 7 and 8).
     */
    fun handle(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Request 8 isn't opened from here, but its result is still claimed as the editor's.
        if (requestCode != 5 && requestCode != 7 && requestCode != 8) return false
        val id = data?.data?.toString()
        if (resultCode == Activity.RESULT_OK && id != null) {
            onLandscapeEdited.dispatch(id)
        }
        // True even on a cancel or missing data, so the caller routes this result no further.
        return true
    }

    fun dispose() {
        onOpenRequest.removeAll()
        onLandscapeEdited.removeAll()
    }
}
