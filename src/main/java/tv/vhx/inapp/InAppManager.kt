/*
 * Wraps a billing service and a deduplicated product id list, and starts background tasks for
 * subscription, purchase and buy requests that report back through RequestResult callbacks. Only
 * one buy can be pending at a time: buy stores its callback, and the hosting activity must pass
 * its results to onActivityResult so that the callback is called once and then cleared.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.android.vending.billing.IInAppBillingService

class InAppManager(
    internal val appPackage: String,
    internal val service: IInAppBillingService,
    inAppList: List<String>
) {
    /**
     * Passing the ids through a HashSet drops duplicates, so ["a","b","a"] becomes two entries,
     * but the list then follows hash order rather than input order.
     */
    internal val inAppList = ArrayList(HashSet(inAppList))
    /**
     * Set by buy and cleared by onActivityResult.
     */
    var currentBuyRequestCallback: ((RequestResult<Boolean>) -> Unit)? = null

    sealed class RequestResult<T> {
        class Completed<T>(val value: T): RequestResult<T>()
        class Failed<T>(val error: Exception): RequestResult<T>()
    }

    /**
     * Posts the function to the main looper, so it runs later on the UI thread even when called
     * from that thread.
     */
    fun runOnUiThread(function: () -> Unit) = Handler(Looper.getMainLooper()).post(UiThreadRunnable(function))

    fun requestSubscriptions(callback: ((RequestResult<List<Subscription>>) -> Unit)? = null) {
        SubscriptionsTask(this, callback).start()
    }

    fun requestPurchases(callback: ((RequestResult<List<PurchaseData>>) -> Unit)? = null) {
        PurchasesTask(this, callback).start()
    }

    fun buy(targetActivity: Activity, itemId: String, callback: ((RequestResult<Boolean>) -> Unit)? = null) {
        // A second buy before the first result fails at once and leaves the pending callback in
        // place.
        if (currentBuyRequestCallback != null) {
            callback?.invoke(RequestResult.Failed(Exception("There is a buy request pending")))
            return
        }

        currentBuyRequestCallback = callback
        BuyTask(this, itemId, targetActivity).start()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with any other request code, or with no pending buy, are ignored and change no
        // state.
        if (requestCode != 1001 || currentBuyRequestCallback == null) {
            return
        }

        try {
            when (resultCode) {
                Activity.RESULT_OK -> currentBuyRequestCallback?.invoke(RequestResult.Completed(true))
                Activity.RESULT_CANCELED -> currentBuyRequestCallback?.invoke(RequestResult.Completed(false))
                else -> currentBuyRequestCallback?.invoke(RequestResult.Failed(Exception("An unknown error occurred")))
            }
        } catch(e: Exception) {
            // Reached when the callback itself throws, so the same callback is then called again
            // with Failed.
            currentBuyRequestCallback?.invoke(RequestResult.Failed(e))
        }

        // Cleared after every handled result, so a new buy can start.
        currentBuyRequestCallback = null
    }
}
