/*
 * Holds edit mode in state (an editing flag plus the edited category) and one pending landscape
 * between the delete question and its answer. onItemClick stores the item and sends the question
 * through selection. onDeleteConfirmed removes the item from the recent or the author store and,
 * on success, reports its index within the map given by setCategories. dismiss clears the pending
 * item and leaves edit mode. Requests from the result handler go on unchanged through onNavigate.
 */
package yo.host.ui.landscape.editor

import rs.lib.mp.event.Signal
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.controller.EditResultHandler
import yo.host.ui.landscape.organizer.model.DialogState
import yo.host.ui.landscape.organizer.model.EditorState
import yo.host.ui.landscape.organizer.model.ActivityRequest
import yo.host.ui.landscape.organizer.model.list.ItemListChange
import yo.host.ui.landscape.repository.AuthorLandscapes
import yo.host.ui.landscape.repository.RecentLandscapes
import yo.host.ui.landscape.view.CategoryViewItem
import yo.host.ui.landscape.view.LandscapeViewItem

/**
 * Edit mode of the user's categories: a tap on a landscape in edit mode asks (selection) to
 * delete it; once confirmed it goes from its store, and onListChange tells the list's owner.
 */
class LandscapeEditor {
    private val state = ValueSignal(EditorState(false, null))
    private val selection = FunSignal<DialogState>()

    @JvmField
    val onListChange = Signal<ItemListChange>()

    @JvmField
    val onLoadingChange = FunSignal<Boolean>()

    @JvmField
    val onNavigate = FunSignal<ActivityRequest>()

    @JvmField
    val onItemsChange = FunSignal<List<LandscapeViewItem>>()

    private var categories: Map<String, CategoryViewItem> = emptyMap()
    private var resultHandler: EditResultHandler? = null
    /**
     * Set only by onItemClick and cleared on confirm or dismiss, so a second confirm does nothing.
     */
    private var pending: LandscapeViewItem? = null

    fun getState(): ValueSignal<EditorState> = state

    fun getSelection(): FunSignal<DialogState> = selection

    fun setCategories(categories: Map<String, CategoryViewItem>) {
        this.categories = categories
    }

    fun setResultHandler(handler: EditResultHandler) {
        resultHandler = handler
        handler.onOpenRequest.add { onNavigate.dispatch(it) }
    }

    fun isEditing(): Boolean = state.value.editing

    fun startEditMode(position: Int, item: LandscapeViewItem) {
        // The tapped item's category becomes the edited one.
        state.value = EditorState(true, item.category)
    }

    fun onItemClick(position: Int, item: LandscapeViewItem) {
        pending = item
        val question = DialogState(true)
        // An item without a name is shown by its landscape id in the question.
        question.message = Localization.format("Delete landscape \"{0}\"?", item.name ?: item.landscapeId)
        selection.dispatch(question)
    }

    /**
     * The user confirmed the delete asked in onItemClick.
     */
    fun onDeleteConfirmed() {
        val item = pending ?: return
        pending = null
        onLoadingChange.dispatch(true)
        // The index is looked up when the store finishes, in the map from setCategories; a failed
        // removal or a missing item (-1) only resets the loading flag.
        val done = { ok: Boolean ->
            onLoadingChange.dispatch(false)
            val index = categories[item.category]?.items?.indexOf(item) ?: -1
            if (ok && index != -1) onListChange.dispatch(ItemListChange.itemRemoved(index, item))
        }
        // Items of the "recent" category go to RecentLandscapes; every other item goes to
        // AuthorLandscapes.
        if (item.category == "recent") RecentLandscapes.remove(item, done) else AuthorLandscapes.remove(item, done)
    }

    fun dismiss() {
        pending = null
        // Leaving edit mode is dispatched only when editing, so listeners hear no repeated off
        // state.
        if (state.value.editing) state.value = EditorState(false, null)
    }

    fun refresh() {
        // Assigning the same value still dispatches it, so listeners get the current state again.
        state.value = state.value
    }

    fun dispose() {
        state.removeAll()
        selection.removeAll()
        onListChange.removeAll()
        onLoadingChange.removeAll()
        onNavigate.removeAll()
        onItemsChange.removeAll()
    }
}
