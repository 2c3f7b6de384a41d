package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

/**
 * A store purchase, as the API identifies it.
 */
data class SubscriptionBilling(@SerializedName("package_name") val packageName: String,
                               @SerializedName("product_id") val productId: String,
                               @SerializedName("purchase_token") val purchaseToken: String)
