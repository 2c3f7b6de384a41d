/*
 * Receives a buy's outcome: the found purchase, a cancel or an error.
 */
package tv.vhx.inapp

interface PaymentListener {
    fun onPaymentCompleted(purchaseData: PurchaseData)
    fun onPaymentCancelled()
    fun onPaymentFailed(error: Exception)
}
