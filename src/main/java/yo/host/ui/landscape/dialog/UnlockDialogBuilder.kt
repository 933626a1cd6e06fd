package yo.host.ui.landscape.dialog

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization

/**
 * Tells that a premium landscape needs the full version; "Unlock" (onDone) leads to the
 * purchase, and onClose tells when the dialog went.
 */
class UnlockDialogBuilder(private val activity: Activity) {
    @JvmField
    val onClose = Signal<Any>()

    @JvmField
    val onDone = Signal<Any>()

    fun create(landscapeId: String): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(Localization.translate("Unlock landscape"))
            .setMessage(Localization.translate("This landscape is available in the full version"))
            .setPositiveButton(Localization.translate("Unlock")) { _, _ -> onDone.dispatch(landscapeId) }
            .setNegativeButton(Localization.translate("Cancel"), null)
            .create()
        // This runs on every way out, so an Unlock tap gives onDone and then onClose.
        dialog.setOnDismissListener { onClose.dispatch(landscapeId) }
        return dialog
    }
}
