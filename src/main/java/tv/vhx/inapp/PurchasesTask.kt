/*
 * Runs the blocking getPurchases call on its own thread and hands a RequestResult to the callback
 * on the UI thread. A nonzero code or any exception, including malformed purchase JSON, becomes
 * Failed.
 */
package tv.vhx.inapp

import org.json.JSONObject

/**
 * Asks the store for the user's subscription purchases.
 */
class PurchasesTask(
    private val manager: InAppManager,
    private val callback: ((InAppManager.RequestResult<List<PurchaseData>>) -> Unit)?
) : Thread() {

    override fun run() {
        val result: InAppManager.RequestResult<List<PurchaseData>> = try {
            val purchases = manager.service.getPurchases(3, manager.appPackage, "subs", null)
            val responseCode = purchases.getInt("RESPONSE_CODE")
            if (responseCode != 0) {
                InAppManager.RequestResult.Failed(Exception("The store answered $responseCode"))
            } else {
                // A missing data list gives Completed with an empty list.
                InAppManager.RequestResult.Completed(purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").orEmpty().map {
                    PurchaseData.fromJson(JSONObject(it))
                })
            }
        } catch (e: Exception) {
            InAppManager.RequestResult.Failed(e)
        }
        // With a null callback the result is dropped.
        manager.runOnUiThread { callback?.invoke(result) }
    }
}
