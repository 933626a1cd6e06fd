/*
 * Exchanges an OAuth authorization code for tokens at Google's token endpoint. The constructor
 * builds the TokenService once with the shared HTTP client. Its base URL comes from the
 * google.tokenUrl system property, falling back to Google's OAuth host. exchangeCode assembles a
 * form body and sends it with execute, which blocks the calling thread. It returns the parsed
 * TokenResponse, or null on an HTTP error status.
 */
package app.comments.google;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import lib.core.AppLog;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import rs.lib.mp.net.HttpClientHolder;

import yo.comments.google.api.model.TokenResponse;

public final class GoogleWebClient {
    private final TokenService tokenService;

    public GoogleWebClient() {
        Json json = JsonKt.Json(Json.Default, JsonConfigBlock.INSTANCE);
        MediaType mediaType = MediaType.get("application/json");
        // Retrofit uses the first factory that accepts a type, so the scalars converter sends the
        // String body raw and the JSON converter reads TokenResponse.
        Retrofit.Builder builder = new Retrofit.Builder().client(HttpClientHolder.getClient()).baseUrl(System.getProperty("google.tokenUrl", "https://oauth2.googleapis.com/")).addConverterFactory(ScalarsConverterFactory.create()).addConverterFactory(KotlinSerializationConverterFactory.create(json, mediaType));
        this.tokenService = builder.build().create(TokenService.class);
    }

    public final TokenResponse exchangeCode(String clientId, String clientSecret, String code) {
        try {
            // Values are appended without URL-encoding, so code, clientId and clientSecret must
            // already be safe in a form body.
            StringBuilder sb = new StringBuilder();
            sb.append("code=");
            sb.append(code);
            sb.append("&");
            sb.append("client_id=");
            sb.append(clientId);
            sb.append("&");
            // redirect_uri is always sent empty.
            sb.append("redirect_uri=");
            sb.append("&");
            sb.append("grant_type=");
            sb.append("authorization_code");
            sb.append("&");
            sb.append("client_secret=");
            sb.append(clientSecret);
            String formBody = sb.toString();
            Map<String, String> headers = MapsKt.mapOf(TuplesKt.to("Content-Type", "application/x-www-form-urlencoded"), TuplesKt.to("Accept", "application/json"));
            Call<TokenResponse> requestToken = this.tokenService.requestToken(headers, formBody);
            // Blocks until the reply arrives; I/O failures leave through rethrow.
            Response<TokenResponse> response = requestToken.execute();
            AppLog.log("GoogleWebClient", "token: reponse code=" + response.code());
            // A non-2xx status logs the error body, when there is one, and returns null; a
            // successful reply with no body can also yield null.
            if (!response.isSuccessful()) {
                ResponseBody errorBody = response.errorBody();
                if (errorBody != null) {
                    AppLog.log("GoogleWebClient", "token: error " + errorBody.string());
                }
                return null;
            }
            return response.body();
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
