package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

/**
 * Sign-in credentials; without a password the API sends a magic link.
 */
data class SubscriptionAuthentication(val email: String,
                                      val password: String?,
                                      @SerializedName("client_id") val clientId: String,
                                      @SerializedName("client_secret") val clientSecret: String)
