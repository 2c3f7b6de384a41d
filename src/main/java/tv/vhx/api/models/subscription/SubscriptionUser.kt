package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

/**
 * The person signing in or up, as entered in the flow.
 */
data class SubscriptionUser(@SerializedName("first_name") val firstName: String? = null,
                            val name: String? = null,
                            val email: String,
                            val password: String? = null,
                            @SerializedName("marketing_opt_in") val marketingOptIn: Boolean? = null)
