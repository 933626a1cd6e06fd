package yo.host.ui.landscape.choice

import android.app.Activity
import android.app.AlertDialog
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization

/**
 * A dialog with a message and an OK button; dismissEvents tells when it goes.
 */
class CategoryChoiceDialog(private val activity: Activity) {
    @JvmField
    val dismissEvents = Signal<Any>()

    fun createDialog(content: CharSequence?): AlertDialog {
        val dialog = AlertDialog.Builder(activity)
            .setMessage(content)
            .setPositiveButton(Localization.translate("OK"), null)
            .create()
        // Fires on any dismissal (OK, back or outside touch) and passes the dialog.
        dialog.setOnDismissListener { dismissEvents.dispatch(dialog) }
        return dialog
    }
}
