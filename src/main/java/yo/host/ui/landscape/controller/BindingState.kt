/*
 * Keeps two indexes into a two-entry list, 0 for the location and 1 for all locations: selected is
 * the committed pick and dialogIndex is the choice dialog's pending one. onPropertyClick opens the
 * dialog at the committed pick, onItemSelected moves only the pending pick, onDialogPositive
 * commits it and closes the dialog, and onDialogDismissed throws it away.
 */
package yo.host.ui.landscape.controller

import base.lib.item.CheckableItem
import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.model.state.binding.BindingPropertyState
import yo.host.ui.landscape.organizer.model.DialogState

/**
 * Where the card's landscape is shown: 0 only for the location, 1 for every location. The
 * property row (onPropertyChange) and the choice dialog (onDialogChange) follow it; isChanged
 * once the user picked another than the one given.
 */
class BindingState {
    @JvmField
    val onPropertyChange = Signal<BindingPropertyState>()

    @JvmField
    val onDialogChange = Signal<DialogState>()

    var isGeoLocation = false
    var locationName: String? = null
    private var initialType = 1
    private var selected = 1
    /**
     * Only onDialogPositive copies this into selected.
     */
    private var dialogIndex = 1

    val isChanged: Boolean
        get() = selected != initialType

    fun setBindingType(type: Int) {
        initialType = type
        // Sets both the starting and the current pick, so isChanged turns false; after
        // setBindingType(0), committing a dialog pick of 1 makes isChanged true.
        selected = type
    }

    fun getSelectedItem(): Int = selected

    /**
     * The entries' order is their binding type: 0 is the location, 1 is all locations.
     */
    private fun items() = listOf(
        Localization.format("Only for {0}", locationName ?: ""),
        Localization.translate("All locations")
    )

    fun start() = publish()

    /**
     * The row's visibility follows isGeoLocation, and its summary is the selected entry's text.
     */
    private fun publish() = onPropertyChange.dispatch(BindingPropertyState(isGeoLocation, items()[selected]))

    fun onPropertyClick() {
        dialogIndex = selected
        val selection = DialogState(true)
        selection.selectedIndex = dialogIndex
        selection.items = items().map { CheckableItem(it) }
        onDialogChange.dispatch(selection)
    }

    fun onItemSelected(index: Int) {
        dialogIndex = index
        val selection = DialogState(true)
        selection.selectedIndex = index
        // Only the new index is sent here, not the items, so the open dialog just moves its check
        // mark.
        onDialogChange.dispatch(selection)
    }

    fun onDialogPositive() {
        selected = dialogIndex
        publish()
        onDialogChange.dispatch(DialogState(false))
    }

    fun onDialogDismissed() {
        dialogIndex = selected
    }

    fun dispose() {
        onPropertyChange.removeAll()
        onDialogChange.removeAll()
    }
}
