package yo.lib.gl.stage.landscape

import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ThreadTask
import yo.lib.model.landscape.LoadShowcaseTask
import java.io.IOException

/**
 * Downloads a server landscape's manifest (its address + "/manifest.json") into its info, which
 * it puts in the collection.
 */
class LandscapeManifestLoadTask(private val landscapeId: String) : ThreadTask<Any?>() {
    val info: LandscapeInfo = LandscapeInfoCollection.getOrCreate(landscapeId)

    override fun doRun() {
        val text = try {
            String(LoadShowcaseTask.fetch(landscapeId.trimEnd('/') + "/manifest.json"))
        } catch (e: IOException) {
            throw RuntimeException(e.message, e)
        }
        val json = JsonHelper.parseJsonObject(text) ?: throw RuntimeException("bad manifest of $landscapeId")
        synchronized(info) { info.manifest.readJson(json) }
    }
}
