package yo.lib.gl.stage.landscape

import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ThreadTask
import app.location.server.YoServer
import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.net.HttpClientHolder
import java.io.IOException

/**
 * Downloads a server landscape's manifest (its address + "/manifest.json") into its info, which
 * it puts in the collection.
 */
class LandscapeManifestLoadTask(private val landscapeId: String) : ThreadTask<Any?>() {
    val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: LandscapeInfo(landscapeId).also { LandscapeInfoCollection.put(it) }

    override fun doRun() {
        val text = try {
            val url = YoServer.resolve(landscapeId.trimEnd('/') + "/manifest.json")
            val client = HttpClientHolder.getClient() ?: OkHttpClient()
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + url)
                response.body!!.string()
            }
        } catch (e: IOException) {
            throw RuntimeException(e.message, e)
        }
        val json = JsonHelper.parseJsonObject(text) ?: throw RuntimeException("bad manifest of $landscapeId")
        synchronized(info) { info.manifest.readJson(json) }
    }
}
