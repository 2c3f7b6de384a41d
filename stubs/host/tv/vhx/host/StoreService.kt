package tv.vhx.host

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import tv.vhx.util.Branded

/**
 * Stand-in for the Play store's in-app billing service (com.android.vending), not a rebuild of it.
 * It lists the products it is given and answers unpaid: no purchases, and a buy is refused, until a
 * test calls [addPurchase] or [allowNextBuy]. A buy let through launches the store's buy screen;
 * [finishBuy] ends that screen with a result, as the store would.
 */
class StoreService(private val application: Application, private val products: List<String>) : IInAppBillingService.Stub() {

    private val purchases = ArrayList<String>()
    private var buysAllowed = 0
    @Volatile private var buyIntent: Intent? = null
    private var finishedLaunch: Any? = null

    /** Records a purchase of productId and gives its purchase token. */
    @Synchronized
    fun addPurchase(productId: String): String {
        val token = "token-$productId-${purchases.size + 1}"
        purchases += JSONObject().put("packageName", application.packageName).put("productId", productId)
            .put("purchaseToken", token).put("purchaseState", 0).toString()
        return token
    }

    /** Lets the next buy through to the store's buy screen. */
    @Synchronized
    fun allowNextBuy() {
        buysAllowed++
    }

    /**
     * Waits for the app to launch the buy screen, then ends it: on RESULT_OK the purchase is
     * recorded; the result reaches the activity's onActivityResult with the launch's request code.
     */
    fun finishBuy(activity: Activity, resultCode: Int = Activity.RESULT_OK) {
        Host.waitFor { shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== finishedLaunch } }
        finishedLaunch = shadowOf(activity).lastIntentSenderRequest
        val intent = buyIntent!!
        buyIntent = null
        if (resultCode == Activity.RESULT_OK) addPurchase(intent.getStringExtra("productId")!!)
        shadowOf(activity).receiveResult(intent, resultCode, Intent())
    }

    @Synchronized
    override fun getSkuDetails(apiVersion: Int, packageName: String?, type: String?, skusBundle: Bundle): Bundle {
        val ids = skusBundle.getStringArrayList("ITEM_ID_LIST").orEmpty()
        val details = products.filter { JSONObject(it).getString("productId") in ids }
        return Bundle().apply {
            putInt("RESPONSE_CODE", 0)
            putStringArrayList("DETAILS_LIST", ArrayList(details))
        }
    }

    @Synchronized
    override fun getBuyIntent(apiVersion: Int, packageName: String?, sku: String, type: String?, developerPayload: String?): Bundle {
        if (buysAllowed == 0) return Bundle().apply { putInt("RESPONSE_CODE", 6) }
        buysAllowed--
        val intent = Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("productId", sku)
        buyIntent = intent
        return Bundle().apply {
            putInt("RESPONSE_CODE", 0)
            putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    @Synchronized
    override fun getPurchases(apiVersion: Int, packageName: String?, type: String?, continuationToken: String?) = Bundle().apply {
        putInt("RESPONSE_CODE", 0)
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(purchases))
    }

    companion object {
        /** A product in the store's JSON. */
        fun product(id: String, price: String, title: String, description: String, freeTrialPeriod: String? = null): String =
            JSONObject().put("productId", id).put("type", "subs").put("price", price).put("title", title)
                .put("description", description).put("price_currency_code", "USD")
                .apply { freeTrialPeriod?.let { put("freeTrialPeriod", it) } }.toString()

        /** The brand's two plans. */
        fun plans() = listOf(
            product(Branded.monthlySubscriptionId, "$4.99", "Monthly (Harbor Cinema)", "Every month", "P1W"),
            product(Branded.yearlySubscriptionId, "$49.99", "Yearly (Harbor Cinema)", "Every year")
        )

        /** Registers a store for the store's bind intent under Robolectric. */
        fun install(app: Application, products: List<String> = plans()): StoreService {
            val store = StoreService(app, products)
            val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store
            )
            return store
        }
    }
}
