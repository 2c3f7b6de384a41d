/*
 * Runs off the main thread because the billing service calls block. Every failure goes through
 * fail on the UI thread, including an exception raised while launching the intent. fail invokes
 * the pending callback once and then clears it.
 */
package tv.vhx.inapp

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent

/**
 * Gets the store's buy intent for itemId and launches it for result (request code 1001, see
 * InAppManager.onActivityResult). A refused buy fails the manager's pending buy request.
 */
class BuyTask(
    private val manager: InAppManager,
    private val itemId: String,
    private val activity: Activity
) : Thread() {

    override fun run() {
        try {
            // The arguments are billing API version 3, the app's package, the item, the subs type
            // and no developer payload.
            val buyIntent = manager.service.getBuyIntent(3, manager.appPackage, itemId, "subs", null)
            val responseCode = buyIntent.getInt("RESPONSE_CODE")
            val pendingIntent = buyIntent.getParcelable<PendingIntent>("BUY_INTENT")
            // Any nonzero code, or a missing intent, becomes a failure whose message carries the
            // code.
            if (responseCode != 0 || pendingIntent == null) {
                throw Exception("The store refused the buy: $responseCode")
            }
            manager.runOnUiThread {
                try {
                    activity.startIntentSenderForResult(pendingIntent.intentSender, 1001, Intent(), 0, 0, 0)
                } catch (e: Exception) {
                    fail(e)
                }
            }
        } catch (e: Exception) {
            manager.runOnUiThread { fail(e) }
        }
    }

    private fun fail(error: Exception) {
        manager.currentBuyRequestCallback?.invoke(InAppManager.RequestResult.Failed(error))
        // Cleared so that a later activity result no longer reaches this request.
        manager.currentBuyRequestCallback = null
    }
}
