package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/**
 * A customer as the API returns it; also the user details kept in preferences.
 */
data class User(val email: String,
                val name: String? = null,
                @SerializedName("subscription_status")
                val subscriptionStatus: String? = null)
