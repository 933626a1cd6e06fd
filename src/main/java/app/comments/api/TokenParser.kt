/*
 * Splits the token on dots and Base64url-decodes the middle part into a JSON object whose display
 * name Claims reads.
 */
package app.comments.api

import android.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Reads the claims of a signed ID token (header.payload.signature); the signature is not checked. */
class TokenParser {
    class Claims(private val json: JsonObject) {
        /**
         * A missing display_name claim gives an empty string.
         */
        fun getDisplayName(): String = json["display_name"]?.jsonPrimitive?.content ?: ""
    }

    fun parse(token: String): Claims? = runCatching {
        // A token without a dot makes this index throw; runCatching turns that, and any Base64 or
        // JSON failure, into null.
        val payload = token.split('.')[1]
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        Claims(Json.parseToJsonElement(String(bytes)).jsonObject)
    }.getOrNull()
}
