/*
 * Runs the blocking getSkuDetails call for the manager's item ids on its own thread and posts a
 * RequestResult to the callback on the UI thread. A nonzero code or any exception becomes Failed.
 */
package tv.vhx.inapp

import android.os.Bundle

/**
 * Asks the store for the details of the manager's subscriptions.
 */
class SubscriptionsTask(
    private val manager: InAppManager,
    private val callback: ((InAppManager.RequestResult<List<Subscription>>) -> Unit)?
) : Thread() {

    override fun run() {
        val result: InAppManager.RequestResult<List<Subscription>> = try {
            val items = Bundle().apply { putStringArrayList("ITEM_ID_LIST", manager.inAppList) }
            val details = manager.service.getSkuDetails(3, manager.appPackage, "subs", items)
            val responseCode = details.getInt("RESPONSE_CODE")
            if (responseCode != 0) {
                InAppManager.RequestResult.Failed(Exception("The store answered $responseCode"))
            } else {
                // A missing list gives an empty result. Entries for which JsonSubscriptionParser
                // returns null are left out.
                InAppManager.RequestResult.Completed(details.getStringArrayList("DETAILS_LIST").orEmpty().mapNotNull(JsonSubscriptionParser))
            }
        } catch (e: Exception) {
            InAppManager.RequestResult.Failed(e)
        }
        manager.runOnUiThread { callback?.invoke(result) }
    }
}
