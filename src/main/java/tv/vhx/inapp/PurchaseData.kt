package tv.vhx.inapp

import org.json.JSONObject

/**
 * A store purchase, as the accounts API needs it to purchase or restore.
 */
data class PurchaseData(val packageName: String, val productId: String, val purchaseToken: String) {
    companion object {
        fun fromJson(json: JSONObject) = PurchaseData(
            packageName = json.getString("packageName"),
            productId = json.getString("productId"),
            purchaseToken = json.getString("purchaseToken")
        )
    }
}
