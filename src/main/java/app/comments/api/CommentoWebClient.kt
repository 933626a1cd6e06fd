/*
 * Each public method wraps its arguments in a request body, usually with the commenter token and
 * the fixed DOMAIN, and sends it through one shared CommentService. The call runs synchronously on
 * the caller's thread through result(), which turns a transport failure or an error status into
 * null. The list, context and self calls also drop an answer whose success flag is false.
 */
package app.comments.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import rs.lib.mp.net.HttpClientHolder
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommentRequestBody
import yo.comments.api.commento.model.CommenterTokenInfo
import yo.comments.api.commento.model.CommonResponse
import yo.comments.api.commento.model.ContextRequestBody
import yo.comments.api.commento.model.ContextResponse
import yo.comments.api.commento.model.DeleteCommentBody
import yo.comments.api.commento.model.DeleteCommentResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.NewTokenResponse
import yo.comments.api.commento.model.RootCommentsRequestBody
import yo.comments.api.commento.model.SelfResponse
import yo.comments.api.commento.model.SubTreeCommentsRequestBody
import yo.comments.api.commento.model.UpdateNameRequest
import java.io.IOException

/**
 * Blocking client of the comment server over CommentService. A failed call (no connection, an
 * error status, or a list, self or context answer without success) gives null.
 * The system property comments.apiUrl sets the server's address.
 */
class CommentoWebClient {
    /**
     * Built once per client, so comments.apiUrl is read at construction and later changes need a
     * new client. Retrofit requires the base URL to end in "/". ignoreUnknownKeys lets answers
     * with extra fields still decode.
     */
    private val service: CommentService = Retrofit.Builder()
        .client(HttpClientHolder.getClient())
        .baseUrl(System.getProperty("comments.apiUrl", "http://landscape.example/api/"))
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(CommentService::class.java)

    /**
     * Only IOException is caught; any other exception from execute() reaches the caller. A
     * successful status whose body is empty also gives null.
     */
    private fun <T> Call<T>.result(): T? = try {
        execute().takeIf { it.isSuccessful }?.body()
    } catch (e: IOException) {
        null
    }

    /**
     * A decoded answer with success false is treated like a failed call and gives null.
     */
    fun getRootComments(token: String, path: String, page: Int, pageSize: Int): CommentListResponse? =
        service.rootCommentList(ORIGIN, RootCommentsRequestBody(token, DOMAIN, path, page, pageSize)).result()?.takeIf { it.success }

    fun getSubTreeComments(token: String, path: String, parentHex: String): CommentListResponse? =
        service.subTreeCommentList(ORIGIN, SubTreeCommentsRequestBody(token, DOMAIN, path, parentHex)).result()?.takeIf { it.success }

    /**
     * There is no success check here, so the decoded answer comes back whatever it reports, and
     * the caller must read its flag.
     */
    fun addComment(token: String, path: String, text: String, parentHex: String): NewCommentResponse? =
        service.newComment(ORIGIN, CommentRequestBody(token, DOMAIN, path, parentHex, text)).result()

    fun deleteComment(token: String, hex: String): DeleteCommentResponse? =
        service.deleteComment(ORIGIN, DeleteCommentBody(token, hex)).result()

    fun requestContext(commentHex: String): ContextResponse? =
        service.context(ORIGIN, ContextRequestBody(commentHex)).result()?.takeIf { it.success }

    fun getSelf(token: String): SelfResponse? =
        service.self(ORIGIN, CommenterTokenInfo(token)).result()?.takeIf { it.success }

    /**
     * Only ORIGIN is sent, with no commenter token.
     */
    fun requestNewToken(): NewTokenResponse? = service.newToken(ORIGIN).result()

    /** Binds the commenter token to the Google account of the access token. */
    fun authenticate(token: String, googleAccessToken: String): Boolean =
        service.googleCallback(token, googleAccessToken).result()?.use { true } ?: false

    /**
     * The two tokens go straight to the service, without ORIGIN or a body.
     */
    fun loginWithHuawei(commenterToken: String, idToken: String): CommonResponse? =
        service.huaweiCallback(commenterToken, idToken).result()

    fun updateName(token: String, name: String): CommonResponse? =
        service.updateName(ORIGIN, UpdateNameRequest(token, name)).result()

    /**
     * These stay fixed even when comments.apiUrl points the requests at another server.
     */
    private companion object {
        const val ORIGIN = "http://landscape.example"
        const val DOMAIN = "landscape.example"
    }
}
