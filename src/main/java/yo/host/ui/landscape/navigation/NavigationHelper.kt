/*
 * setup subscribes to the editor's state and applies its current value at once, so the title is
 * right before any change. dispose unsubscribes the same listener object and forgets the state; a
 * dispose before setup does nothing.
 */
package yo.host.ui.landscape.navigation

import androidx.appcompat.app.AppCompatActivity
import rs.lib.mp.event.EventListener
import rs.lib.mp.locale.Localization
import yo.host.ui.landscape.editor.ValueSignal
import yo.host.ui.landscape.organizer.model.EditorState

/**
 * Keeps the toolbar's title with the editor: "Edit" in edit mode, "Landscapes" otherwise.
 */
class NavigationHelper(private val activity: AppCompatActivity) {
    private var state: ValueSignal<EditorState>? = null
    private val listener = EventListener<EditorState> { onEditorStateChanged(it) }

    fun setup(state: ValueSignal<EditorState>) {
        this.state = state
        state.add(listener)
        onEditorStateChanged(state.value)
    }

    fun onEditorStateChanged(state: EditorState) {
        // Nothing happens when the activity has no support action bar.
        activity.supportActionBar?.title = Localization.translate(if (state.editing) "Edit" else "Landscapes")
    }

    fun dispose() {
        state?.remove(listener)
        state = null
    }
}
