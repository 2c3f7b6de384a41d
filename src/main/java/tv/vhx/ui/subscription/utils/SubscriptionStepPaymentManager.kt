package tv.vhx.ui.subscription.utils

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.ui.subscription.SubscriptionStep

/**
 * Buys a subscription in the store for a step. A failed or cancelled buy hides the step's loading
 * and shows a message; a completed one hands its purchase to onPurchased.
 */
class SubscriptionStepPaymentManager(private val step: SubscriptionStep<*>) {

    fun buy(subscriptionId: String, onPurchased: (PurchaseData) -> Unit) {
        step.view?.showLoading()
        step.subscriptionManager.buy(subscriptionId, object : PaymentListener {
            override fun onPaymentCompleted(purchaseData: PurchaseData) = onPurchased(purchaseData)

            override fun onPaymentCancelled() = showMessage(R.string.subscription_billing_cancelled_message)

            override fun onPaymentFailed(error: Exception) = showMessage(R.string.subscription_billing_failed_message_error)
        })
    }

    private fun showMessage(@StringRes message: Int) {
        step.view?.hideLoading()
        step.view?.showMessage(message, step.tvFragmentManager)
    }
}
