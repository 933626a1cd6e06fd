package yo.comments.google.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Google's token endpoint answer: the access token the comment server's OAuth callback takes. */
@Serializable
class TokenResponse(@SerialName("access_token") val accessToken: String = "")
