/*
 * Plain kotlinx.serialization classes. Every field of the answer classes and of Comment and
 * Commenter has a default, so a decoded body that lacks a key gets that default, e.g. success
 * false or parentHex "root". The request bodies have no defaults, so each field must be given when
 * one is built. Only Commenter carries its own Json.
 */
package yo.comments.api.commento.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// The comment server's JSON bodies (requests and answers), read and written by CommentoWebClient.

@Serializable
class Comment(
    val commentHex: String = "",
    val commenterHex: String = "",
    val parentHex: String = "root",
    val markdown: String = "",
    val html: String = "",
    val creationDate: String = "",
    val repliesCount: Int = 0,
    val isRoot: Boolean = false,
)

@Serializable
class Commenter @JvmOverloads constructor(var name: String = "", val isModerator: Boolean = false) {
    /**
     * Uses the companion's Json, which leaves out values equal to their defaults, so Commenter()
     * encodes as {}.
     */
    fun toJson(): String = JSON.encodeToString(this)

    /**
     * Text built from a Commenter shows just the name.
     */
    override fun toString(): String = name

    companion object {
        /**
         * Unknown keys in stored text are skipped rather than failing the decode.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /**
         * Any failure, e.g. malformed text, yields null instead of an exception.
         */
        @JvmStatic
        fun fromJson(json: String): Commenter? = runCatching { JSON.decodeFromString<Commenter>(json) }.getOrNull()
    }
}

@Serializable
class CommentListResponse(
    val success: Boolean = false,
    val comments: List<Comment> = emptyList(),
    val commenters: Map<String, Commenter> = emptyMap(),
    val totalCount: Int = 0,
    val isModerator: Boolean = false,
)

@Serializable
class NewCommentResponse(val success: Boolean = false, val commentHex: String = "", val html: String = "")

@Serializable
class DeleteCommentResponse(val success: Boolean = false, val message: String? = null)

@Serializable
class SelfResponse(val success: Boolean = false, val commenter: Commenter? = null)

/**
 * Defaults to "root", the same value as a Comment's parentHex default.
 */
@Serializable
class ContextResponse(val success: Boolean = false, val rootParentHex: String = "root")

@Serializable
class NewTokenResponse(val success: Boolean = false, val commenterToken: String? = null)

@Serializable
class CommonResponse(val success: Boolean = false, val message: String? = null)

@Serializable
class RootCommentsRequestBody(val commenterToken: String, val domain: String, val path: String, val page: Int, val pageSize: Int)

@Serializable
class SubTreeCommentsRequestBody(val commenterToken: String, val domain: String, val path: String, val commentHex: String)

@Serializable
class CommentRequestBody(val commenterToken: String, val domain: String, val path: String, val parentHex: String, val markdown: String)

@Serializable
class DeleteCommentBody(val commenterToken: String, val commentHex: String)

@Serializable
class ContextRequestBody(val commentHex: String)

@Serializable
class UpdateNameRequest(val commenterToken: String, val name: String)

@Serializable
class CommenterTokenInfo(val commenterToken: String)
