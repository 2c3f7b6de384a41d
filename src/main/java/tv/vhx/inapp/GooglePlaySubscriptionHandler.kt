/*
 * Turns the asynchronous service binding into a queue. Requests go through withManager, which runs
 * them at once after onConnected or holds them until then. Binding starts during construction. If
 * bindService returns false or throws SecurityException, init calls onConnected(null), and every
 * request then gets the unavailable failure. The owning activity forwards onActivityResult for buy
 * results and calls onDestroy to unbind.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.android.vending.billing.IInAppBillingService
import tv.vhx.util.Branded

/**
 * Binds the Play store's billing service and serves the brand's subscriptions through an
 * InAppManager. Requests made before the service connects wait for it; when the store can't be
 * bound they fail.
 */
class GooglePlaySubscriptionHandler(private val activity: Activity) {

    private var inAppManager: InAppManager? = null
    private var connected = false
    /**
     * Requests made before the first connection, run in the order they were added.
     */
    private val waitingRequests = ArrayList<(InAppManager?) -> Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // If asInterface gives null, the manager is null and requests are answered as
            // unavailable.
            val manager = IInAppBillingService.Stub.asInterface(service)?.let {
                InAppManager(activity.packageName, it, listOf(Branded.monthlySubscriptionId, Branded.yearlySubscriptionId))
            }
            onConnected(manager)
        }

        // After a disconnect, new requests wait again until the service reconnects.
        override fun onServiceDisconnected(name: ComponentName?) {
            inAppManager = null
            connected = false
        }
    }

    /**
     * Properties initialize in declaration order, so connection exists here and bound is set
     * before init reads it.
     */
    private val bound = try {
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    } catch (e: SecurityException) {
        false
    }

    init {
        if (!bound) {
            onConnected(null)
        }
    }

    private fun onConnected(manager: InAppManager?) {
        inAppManager = manager
        connected = true
        // Copied and cleared before running, so the list is not changed while being iterated.
        // connected is already true, so a request made from a callback runs at once.
        val requests = ArrayList(waitingRequests)
        waitingRequests.clear()
        requests.forEach { it(manager) }
    }

    private fun withManager(request: (InAppManager?) -> Unit) {
        if (connected) request(inAppManager) else waitingRequests.add(request)
    }

    private fun <T> unavailable() = InAppManager.RequestResult.Failed<T>(Exception("The store is unavailable"))

    fun getSubscriptions(callback: (InAppManager.RequestResult<List<Subscription>>) -> Unit) = withManager { manager ->
        if (manager == null) callback(unavailable()) else manager.requestSubscriptions(callback)
    }

    fun getPurchases(callback: (InAppManager.RequestResult<List<PurchaseData>>) -> Unit) = withManager { manager ->
        if (manager == null) callback(unavailable()) else manager.requestPurchases(callback)
    }

    /**
     * After a completed buy the new purchase is looked up in the store's purchases and handed to
     * the listener.
     */
    fun buy(subscriptionId: String, listener: PaymentListener) = withManager { manager ->
        if (manager == null) {
            listener.onPaymentFailed(Exception("The store is unavailable"))
            return@withManager
        }
        manager.buy(activity, subscriptionId) { result ->
            when (result) {
                is InAppManager.RequestResult.Completed -> {
                    // Completed(false) means the user backed out of the store and counts as a
                    // cancel.
                    if (result.value) onBuyCompleted(manager, subscriptionId, listener) else listener.onPaymentCancelled()
                }
                is InAppManager.RequestResult.Failed -> listener.onPaymentFailed(result.error)
            }
        }
    }

    private fun onBuyCompleted(manager: InAppManager, subscriptionId: String, listener: PaymentListener) {
        manager.requestPurchases { result ->
            val purchase = (result as? InAppManager.RequestResult.Completed)?.value?.lastOrNull { it.productId == subscriptionId }
            if (purchase != null) {
                listener.onPaymentCompleted(purchase)
            } else {
                listener.onPaymentFailed(Exception("The purchase of $subscriptionId was not found"))
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Before a connection, or after a failed one, the result is ignored.
        inAppManager?.onActivityResult(requestCode, resultCode, data)
    }

    fun onDestroy() {
        // Unbinds only when the bind succeeded.
        if (bound) {
            activity.unbindService(connection)
        }
    }
}
