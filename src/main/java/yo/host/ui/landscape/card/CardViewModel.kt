package yo.host.ui.landscape.card

import androidx.lifecycle.ViewModel
import rs.lib.mp.event.Listeners
import rs.lib.mp.task.TaskEvent
import yo.host.ui.landscape.editor.ValueSignal
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask

/**
 * The card's data, shared by the activity's fragments: load() gets the landscape's manifest
 * (a bundled one has it already); loadingState and loadResult follow, the result's value null
 * until a load succeeds.
 */
class CardViewModel : ViewModel() {
    @JvmField
    val loadingState = ValueSignal(false)

    @JvmField
    val loadResult = ValueSignal(CardLoadResult(null))

    private var task: LandscapeManifestLoadTask? = null

    fun load(item: LandscapeViewItem) {
        if (task != null) return
        // the collection's info, the one a manifest load fills
        val info = item.landscapeInfo ?: (LandscapeInfoCollection.get(item.landscapeId)
            ?: LandscapeInfo(item.landscapeId).also { LandscapeInfoCollection.put(it) }).also { item.landscapeInfo = it }
        if (LandscapeInfo.isNative(item.landscapeId) || info.hasManifest()) {
            loadResult.value = CardLoadResult(info)
            return
        }
        val loadTask = LandscapeManifestLoadTask(item.landscapeId)
        task = loadTask
        loadingState.value = true
        loadTask.onFinishSignal.addOnce(Listeners.create<TaskEvent> {
            task = null
            loadingState.value = false
            loadResult.value = CardLoadResult(if (loadTask.isSuccess) loadTask.info else null)
        })
        loadTask.start()
    }

    override fun onCleared() {
        task?.cancel()
        task = null
    }
}
