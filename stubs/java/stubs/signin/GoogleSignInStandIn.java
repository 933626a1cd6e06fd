// Stand-in for Google sign-in through Play services (the account picker and its server auth code),
// which can't run here; see README.md. The account is the setting google.account.
package stubs.signin;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleSignInStandIn {
    private GoogleSignInStandIn() {
    }

    /**
     * Signs the device's account in and answers a one-time server auth code for the client id:
     * "4/" + the account (base64url) + "." + a random part. The token endpoint stand-in
     * (stubs/comments) exchanges it for an access token of that account.
     */
    public static String requestServerAuthCode(Context context, String clientId) {
        String account = System.getProperty("google.account", "user@example.com");
        String encoded = Base64.encodeToString(account.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "4/" + encoded + "." + UUID.randomUUID().toString().replace("-", "");
    }
}
