package yo.host.ui.landscape.card

import androidx.lifecycle.ViewModel
import yo.host.ui.landscape.editor.ValueSignal
import yo.host.ui.landscape.view.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfoCollection

/**
 * The card's data, shared by the activity's fragments: load() gives the landscape's info, the
 * collection's one, at once through loadResult. A server landscape's manifest is not loaded here:
 * the card loads it itself (LandscapeCardFragment's manifest load, which a share waits for).
 */
class CardViewModel : ViewModel() {
    @JvmField
    val loadingState = ValueSignal(false)

    @JvmField
    val loadResult = ValueSignal(CardLoadResult(null))

    fun load(item: LandscapeViewItem) {
        // the collection's info, the one the card's manifest load fills
        val info = item.landscapeInfo ?: LandscapeInfoCollection.getOrCreate(item.landscapeId).also { item.landscapeInfo = it }
        loadResult.value = CardLoadResult(info)
    }
}
