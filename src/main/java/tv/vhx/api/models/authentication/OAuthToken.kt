package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * The signed-in user's token, sent as a bearer header.
 */
data class OAuthToken(@SerializedName("access_token") val accessToken: String)
