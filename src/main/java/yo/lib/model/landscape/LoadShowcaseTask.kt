package yo.lib.model.landscape

import app.location.server.YoServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import okhttp3.OkHttpClient
import okhttp3.Request
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.net.HttpClientHolder
import rs.lib.mp.task.ThreadTask
import java.io.IOException

/**
 * Downloads the showcase, the server's landscapes in groups:
 * {"version": 1, "groups": [{"id", "name", "layout", "landscapes": [{"id", "name", "thumbnail",
 * "premium"}]}]}; a thumbnail is a path on the app-data server. The result is the groups' list.
 */
class LoadShowcaseTask : ThreadTask<JsonArray>() {
    override fun doRun() {
        val text = try {
            // Kotlin's String(ByteArray) decodes UTF-8.
            String(fetch(SHOWCASE_URL))
        } catch (e: IOException) {
            // The task fails with an unchecked exception carrying the same message and cause.
            throw RuntimeException(e.message, e)
        }
        // A missing "groups" throws NullPointerException, and a value that is not an array makes
        // jsonArray throw.
        result = JsonHelper.parseJsonObject(text)["groups"]!!.jsonArray
    }

    companion object {
        const val SERVER = "http://appdata.weather-app.example/"
        private const val SHOWCASE_URL = SERVER + "showcase/showcase.json"

        /**
         * The app version that first showed the showcase, and the version first installed.
         */
        @JvmField
        var ourShowcaseIntroductionVersionCode = -1

        @JvmField
        var ourInstallVersionCode = -1

        /**
         * The address of a file of the app-data server, after the skyapp.server setting.
         */
        @JvmStatic
        fun serverUrl(path: String): String = YoServer.resolve(if (path.contains("://")) path else SERVER + path)

        /**
         * The body of a GET; an error status or a failed call throws.
         */
        @JvmStatic
        fun fetch(url: String): ByteArray {
            // The shared client when the holder has one, otherwise a new one for this call.
            val client = HttpClientHolder.getClient() ?: OkHttpClient()
            // A blocking call, and use closes the response. SHOWCASE_URL already holds "://", so
            // it is only resolved and not prefixed again.
            client.newCall(Request.Builder().url(serverUrl(url)).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP " + response.code + " for " + url)
                return response.body!!.bytes()
            }
        }

        /**
         * A group without "landscapes" gives an empty array.
         */
        fun group(json: JsonObject): JsonArray = json["landscapes"]?.jsonArray ?: JsonArray(emptyList())
    }
}
