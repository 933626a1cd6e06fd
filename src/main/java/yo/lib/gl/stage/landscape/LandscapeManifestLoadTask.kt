package yo.lib.gl.stage.landscape

import kit.android.AppContext
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ThreadTask
import yo.lib.model.landscape.LoadShowcaseTask
import java.io.IOException

/**
 * Downloads a server landscape's manifest (its address + "/manifest.json"), or reads a bundled
 * one's from the app's assets, into its info, which it puts in the collection.
 */
class LandscapeManifestLoadTask(private val landscapeId: String) : ThreadTask<Any?>() {
    /**
     * The info is created in the collection as soon as the task is built, before it runs.
     */
    val info: LandscapeInfo = LandscapeInfoCollection.getOrCreate(landscapeId)

    override fun doRun() {
        // Trailing slashes are trimmed from a server address, so "a/b/" fetches
        // "a/b/manifest.json".
        val text = try {
            if (landscapeId.startsWith(LandscapeInfo.NATIVE_PREFIX)) {
                val path = LandscapeLoadTaskFactory.getAssetDir(landscapeId) + "/" + LandscapeLoadTask.MANIFEST_FILE
                AppContext.getInstance().context.assets.open(path).use { String(it.readBytes()) }
            } else String(LoadShowcaseTask.fetch(landscapeId.trimEnd('/') + "/manifest.json"))
        } catch (e: IOException) {
            // IO failures are rethrown unchecked, so they fail the task.
            throw RuntimeException(e.message, e)
        }
        val json = JsonHelper.parseJsonObject(text) ?: throw RuntimeException("bad manifest of $landscapeId")
        // Locking the info keeps readers that lock it too from seeing a half-read manifest.
        synchronized(info) { info.manifest.readJson(json) }
    }
}
