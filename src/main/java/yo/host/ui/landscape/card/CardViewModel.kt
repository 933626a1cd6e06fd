package yo.host.ui.landscape.card

import androidx.lifecycle.ViewModel
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listeners
import yo.host.ui.landscape.editor.ValueSignal
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.ServerLandscapeDownloadTask

/**
 * The card's data, shared by the activity's fragments: load() gives the landscape's info, the
 * collection's one, through loadResult, a server landscape's once its files are downloaded. Its
 * manifest is not loaded here: the card loads it itself (LandscapeCardFragment's manifest load,
 * which a share waits for).
 */
class CardViewModel : ViewModel() {
    @JvmField
    val loadingState = ValueSignal(false)

    @JvmField
    val loadResult = ValueSignal(CardLoadResult(null))

    fun load(item: LandscapeViewItem) {
        // the collection's info, the one the card's manifest load fills
        val info = item.landscapeInfo ?: LandscapeInfoCollection.getOrCreate(item.landscapeId).also { item.landscapeInfo = it }
        if (!LandscapeInfo.isRemote(item.landscapeId)) {
            loadResult.value = CardLoadResult(info)
            return
        }
        // a server landscape's files come down first: a share's cover is its picture
        loadingState.value = true
        val task = ServerLandscapeDownloadTask(item.landscapeId)
        // The listener is added once, so it runs for this task's finish only.
        task.onFinishSignal.addOnce(Listeners.create<Event> {
            loadingState.value = false
            // A failed download gives a null result, the same as no load.
            loadResult.value = CardLoadResult(if (task.isSuccess) info else null)
        })
        task.start()
    }
}
