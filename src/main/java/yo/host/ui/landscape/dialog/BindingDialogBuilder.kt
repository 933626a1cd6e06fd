/*
 * Builds an AlertDialog from the fields set beforehand (items, selectedIndex, title and an
 * optional message). create reads them once, so assigning new values later doesn't change a dialog
 * already made. onItemSelected carries the tapped position; onPositive and onDismiss carry the
 * builder itself.
 */
package yo.host.ui.landscape.dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import base.lib.item.CheckableItem
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.app.R
import yo.host.ui.landscape.choice.ChoiceAdapter

/**
 * A single-choice dialog over a ChoiceAdapter: onItemSelected on a tap, onPositive on OK,
 * onDismiss when it goes.
 */
class BindingDialogBuilder {
    var title: String? = null
    var message: CharSequence? = null
    var selectedIndex = -1
    var items: List<CheckableItem> = emptyList()

    @JvmField
    val onPositive = Signal<Any>()

    @JvmField
    val onDismiss = Signal<Any>()

    @JvmField
    val onItemSelected = Signal<Int>()

    fun create(activity: Activity): AlertDialog {
        val adapter = ChoiceAdapter(activity, R.layout.checked_property_view_layout, items)
        // The adapter's check mark starts at selectedIndex; -1 means no mark.
        adapter.setSelectedIndex(selectedIndex)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setAdapter(adapter, null)
            .setPositiveButton(Localization.translate("OK")) { _, _ -> onPositive.dispatch(this) }
            .setNegativeButton(Localization.translate("Cancel"), null)
            .create()
        if (message != null) dialog.setMessage(message)
        // This only dispatches the position; nothing here moves the adapter's check mark.
        dialog.listView.setOnItemClickListener { _, _, position, _ -> onItemSelected.dispatch(position) }
        // Fires on every close, so after OK, onDismiss follows onPositive.
        dialog.setOnDismissListener { onDismiss.dispatch(this) }
        return dialog
    }
}
