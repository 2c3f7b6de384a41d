package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.authentication.OAuthToken

/**
 * The customer a purchase or a restore signed in, with its token.
 */
data class CustomerWithOAuth(@SerializedName("oauth_token") val oAuthToken: OAuthToken?,
                             val name: String?,
                             val email: String?)
