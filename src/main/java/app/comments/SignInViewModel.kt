package app.comments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.comments.google.GoogleWebClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import lib.core.AppLog
import stubs.signin.GoogleSignInStandIn

/**
 * Google sign-in for comments: the account step gives a server auth code, which GoogleWebClient
 * exchanges for an access token; onSignedIn gets the token. The settings google.clientId and
 * google.clientSecret name the OAuth client.
 */
class SignInViewModel(app: Application) : AndroidViewModel(app) {
    var onProgress: ((Boolean) -> Unit)? = null
    var onSignedIn: ((String) -> Unit)? = null

    fun signIn() {
        // Progress turns on before the launch and off after the IO work, whether or not a token
        // came back.
        onProgress?.invoke(true)
        GlobalScope.launch(Dispatchers.Main) {
            // The account step and the code exchange both block, so they run on the IO dispatcher;
            // the callbacks run on Main.
            val token = withContext(Dispatchers.IO) {
                try {
                    val clientId = System.getProperty("google.clientId", "")
                    val code = GoogleSignInStandIn.requestServerAuthCode(getApplication(), clientId)
                    GoogleWebClient().exchangeCode(clientId, System.getProperty("google.clientSecret", ""), code)?.accessToken
                } catch (e: Exception) {
                    // Any failure is logged and yields null, so onSignedIn is skipped and only
                    // onProgress(false) fires.
                    AppLog.error(e)
                    null
                }
            }
            onProgress?.invoke(false)
            if (token != null) {
                onSignedIn?.invoke(token)
            }
        }
    }
}
