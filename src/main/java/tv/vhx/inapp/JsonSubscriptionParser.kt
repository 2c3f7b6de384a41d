/*
 * Parses a JSON string into a Subscription, printing the stack trace and returning null on any
 * exception.
 */
package tv.vhx.inapp

import org.json.JSONObject

internal object JsonSubscriptionParser: (String?) -> Subscription? {
    override fun invoke(dataJson: String?): Subscription? = try {
        Subscription.fromJson(JSONObject(dataJson))
    } catch(e: Exception) {
        e.printStackTrace()
        null
    }
}
