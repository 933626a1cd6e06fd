/*
 * Declares the Retrofit calls to the comment server. Eight calls on the comment and commenter
 * paths each send an Origin header, while the two OAuth callbacks pass tokens as query parameters
 * and send no Origin. Each method returns an unexecuted Call; the caller decides whether to
 * execute or enqueue it, and relative paths resolve against the base URL of the Retrofit instance
 * that creates the service. CommentServiceDefaults supplies static helpers that put a fixed Origin
 * in place when bit 0 of the mask is set and throw when a non-null marker is passed.
 */
package app.comments.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

import yo.comments.api.commento.model.CommentListResponse;
import yo.comments.api.commento.model.CommentRequestBody;
import yo.comments.api.commento.model.CommenterTokenInfo;
import yo.comments.api.commento.model.CommonResponse;
import yo.comments.api.commento.model.ContextRequestBody;
import yo.comments.api.commento.model.ContextResponse;
import yo.comments.api.commento.model.DeleteCommentBody;
import yo.comments.api.commento.model.DeleteCommentResponse;
import yo.comments.api.commento.model.NewCommentResponse;
import yo.comments.api.commento.model.NewTokenResponse;
import yo.comments.api.commento.model.RootCommentsRequestBody;
import yo.comments.api.commento.model.SelfResponse;
import yo.comments.api.commento.model.SubTreeCommentsRequestBody;
import yo.comments.api.commento.model.UpdateNameRequest;

public interface CommentService {

    /**
     * Returns the same response type as rootCommentList, so either list can feed the same
     * tree-building code.
     */
    @POST("comment/subtreelist")
    Call<CommentListResponse> subTreeCommentList(@Header("Origin") String origin, @Body SubTreeCommentsRequestBody requestBody);

    @POST("comment/rootlist")
    Call<CommentListResponse> rootCommentList(@Header("Origin") String origin, @Body RootCommentsRequestBody requestBody);

    /**
     * The response carries the commentHex and HTML that buildNewComment reads.
     */
    @POST("comment/new")
    Call<NewCommentResponse> newComment(@Header("Origin") String origin, @Body CommentRequestBody requestBody);

    @POST("comment/delete")
    Call<DeleteCommentResponse> deleteComment(@Header("Origin") String origin, @Body DeleteCommentBody requestBody);

    @POST("comment/context")
    Call<ContextResponse> context(@Header("Origin") String origin, @Body ContextRequestBody requestBody);

    @POST("commenter/update-name")
    Call<CommonResponse> updateName(@Header("Origin") String origin, @Body UpdateNameRequest requestBody);

    /**
     * Sends the commenter token info as the JSON body.
     */
    @POST("commenter/self")
    Call<SelfResponse> self(@Header("Origin") String origin, @Body CommenterTokenInfo tokenInfo);

    /**
     * A GET with no body; only the Origin header is sent.
     */
    @GET("commenter/token/new")
    Call<NewTokenResponse> newToken(@Header("Origin") String origin);

    /**
     * Returns the raw ResponseBody, unparsed, so the caller reads the body itself.
     */
    @GET("oauth/skyapp/callback")
    Call<ResponseBody> googleCallback(@Query("commenterToken") String commenterToken, @Query("googleAccessToken") String googleAccessToken);

    /**
     * Both tokens go in the query string; the reply is parsed as CommonResponse.
     */
    @GET("oauth/skyapp/huawei_callback?")
    Call<CommonResponse> huaweiCallback(@Query("commenterToken") String commenterToken, @Query("idToken") String idToken);

    // Default-argument helpers: bit 0 of the mask selects the default origin.
    static final class CommentServiceDefaults {
        /**
         * Only bit value 1 of the mask matters: mask 1 replaces any passed origin with the fixed
         * one, while mask 0 forwards the passed origin as is, even null.
         */
        public static Call context$default(CommentService commentService, String origin, ContextRequestBody contextRequestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: context");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.context(origin, contextRequestBody);
            }
        }

        /**
         * Same pattern as context$default, forwarding to deleteComment.
         */
        public static Call deleteComment$default(CommentService commentService, String origin, DeleteCommentBody deleteCommentBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: deleteComment");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.deleteComment(origin, deleteCommentBody);
            }
        }

        /**
         * Same pattern, forwarding to newComment.
         */
        public static Call newComment$default(CommentService commentService, String origin, CommentRequestBody commentRequestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newComment");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.newComment(origin, commentRequestBody);
            }
        }

        /**
         * Same pattern, forwarding to newToken, which has no body.
         */
        public static Call newToken$default(CommentService commentService, String origin, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: newToken");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.newToken(origin);
            }
        }

        /**
         * Same pattern, forwarding to rootCommentList.
         */
        public static Call rootCommentList$default(CommentService commentService, String origin, RootCommentsRequestBody rootCommentsRequestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: rootCommentList");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.rootCommentList(origin, rootCommentsRequestBody);
            }
        }

        /**
         * Same pattern, forwarding to self.
         */
        public static Call self$default(CommentService commentService, String origin, CommenterTokenInfo commenterTokenInfo, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: self");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.self(origin, commenterTokenInfo);
            }
        }

        /**
         * Same pattern, forwarding to subTreeCommentList.
         */
        public static Call subTreeCommentList$default(CommentService commentService, String origin, SubTreeCommentsRequestBody subTreeCommentsRequestBody, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subTreeCommentList");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.subTreeCommentList(origin, subTreeCommentsRequestBody);
            }
        }

        /**
         * Same pattern, forwarding to updateName.
         */
        public static Call updateName$default(CommentService commentService, String origin, UpdateNameRequest updateNameRequest, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: updateName");
            } else {
                if ((mask & 1) != 0) {
                    origin = "http://landscape.example";
                }
                return commentService.updateName(origin, updateNameRequest);
            }
        }
    }
}
