/*
 * Retrofit call for the token exchange: a POST to token under the base URL, with caller-supplied
 * headers and a raw String body.
 */
package app.comments.google;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import yo.comments.google.api.model.TokenResponse;

public interface TokenService {
    @POST("token")
    Call<TokenResponse> requestToken(@HeaderMap Map<String, String> headers, @Body String body);
}
