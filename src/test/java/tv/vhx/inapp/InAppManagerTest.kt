/*
 * Exercises InAppManager against an in-process StoreService under Robolectric: listing plans and
 * purchases, refusing or launching a buy, and turning onActivityResult codes into request results.
 * Every manager call reports through a callback, so await makes each one blocking by polling
 * Host.waitFor until the callback has run. The tests rely on the store refusing a buy unless
 * allowNextBuy was called first. The handler test and the Subscription JSON and parcel test do not
 * use the shared manager.
 */
package tv.vhx.inapp

import android.app.Activity
import android.os.Parcel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.host.Host
import tv.vhx.host.StoreService

@RunWith(RobolectricTestRunner::class)
class InAppManagerTest {

    private val store = StoreService(RuntimeEnvironment.getApplication(), StoreService.plans())
    /**
     * The id list holds monthly_plan twice, yet listsAndBuys expects exactly two plans back, so
     * the duplicate must not yield a second Subscription.
     */
    private val manager = InAppManager("tv.vhx", store, listOf("monthly_plan", "yearly_plan", "monthly_plan"))
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Gives request a callback that stores the result, then polls Host.waitFor until it is set;
     * the !! relies on waitFor not returning before the callback ran.
     */
    private fun <T> await(request: ((InAppManager.RequestResult<T>) -> Unit) -> Unit): InAppManager.RequestResult<T> {
        var result: InAppManager.RequestResult<T>? = null
        request { result = it }
        Host.waitFor { result != null }
        return result!!
    }

    /**
     * Casts to Completed, so a Failed result stops the test with a ClassCastException rather than
     * an assertion message.
     */
    private fun <T> InAppManager.RequestResult<T>.value() = (this as InAppManager.RequestResult.Completed).value

    /** Plans and purchases from the store; an unpaid buy is refused, an allowed one launches the buy screen. */
    @Test
    fun listsAndBuys() {
        val plans = await<List<Subscription>> { manager.requestSubscriptions(it) }.value()
        // Sorted by id so the store's order does not matter; the pairs say monthly_plan has a
        // 7-day trial and yearly_plan has none.
        assertEquals(listOf("monthly_plan" to 7, "yearly_plan" to 0), plans.map { it.id to it.trialPeriod }.sortedBy { it.first })
        assertEquals(emptyList<PurchaseData>(), await<List<PurchaseData>> { manager.requestPurchases(it) }.value())
        val token = store.addPurchase("yearly_plan")
        assertEquals(listOf(PurchaseData("tv.vhx", "yearly_plan", token)), await<List<PurchaseData>> { manager.requestPurchases(it) }.value())

        // Without allowNextBuy the store refuses, so the callback gets Failed and no buy screen is
        // launched.
        assertTrue(await<Boolean> { manager.buy(activity, "monthly_plan", it) } is InAppManager.RequestResult.Failed)
        store.allowNextBuy()
        var bought: InAppManager.RequestResult<Boolean>? = null
        // Not awaited, because this callback fires only after onActivityResult below; the test
        // waits for the launched intent sender instead.
        manager.buy(activity, "monthly_plan") { bought = it }
        Host.waitFor { shadowOf(activity).lastIntentSenderRequest != null }
        assertEquals(1001, shadowOf(activity).lastIntentSenderRequest.requestCode)
        // A buy started while the monthly one is still open gets Failed.
        assertTrue(await<Boolean> { manager.buy(activity, "yearly_plan", it) } is InAppManager.RequestResult.Failed)
        // RESULT_OK on request code 1001 completes the pending monthly buy with true.
        manager.onActivityResult(1001, Activity.RESULT_OK, null)
        assertEquals(true, bought!!.value())
    }

    /** onActivityResult's codes; other request codes are not the store's. */
    @Test
    fun mapsActivityResults() {
        val results = ArrayList<InAppManager.RequestResult<Boolean>>()
        for (code in listOf(Activity.RESULT_CANCELED, 5)) {
            // A fresh callback on each pass; the call with request code 7 must leave it alone, so
            // each pass adds exactly one result, from the 1001 call.
            manager.currentBuyRequestCallback = { results += it }
            manager.onActivityResult(7, Activity.RESULT_OK, null)
            // RESULT_CANCELED becomes Completed(false), while an unknown result code such as 5
            // becomes Failed.
            manager.onActivityResult(1001, code, null)
        }
        assertEquals(2, results.size)
        assertEquals(false, results[0].value())
        assertTrue(results[1] is InAppManager.RequestResult.Failed)
    }

    /** Without the store, the handler's requests fail. */
    @Test
    fun storeUnavailable() {
        // The handler is built on the activity alone, without the StoreService the manager uses.
        val result = await<List<Subscription>> { GooglePlaySubscriptionHandler(activity).getSubscriptions(it) }
        assertTrue(result is InAppManager.RequestResult.Failed)
    }

    /** The store's JSON without the title's parenthesized text, trial in days, parcel round trip. */
    @Test
    fun subscriptionFromStoreJson() {
        // The title loses its parenthesized part but keeps the space before it, giving "Gold ";
        // P1M becomes a 30-day trial and the currency comes out as USD.
        val subscription = Subscription.fromJson(JSONObject(StoreService.product("p", "$1", "Gold (Harbor)", "d", "P1M")))
        assertEquals(Subscription("p", "$1", "Gold ", "d", "USD", 30), subscription)
        // setDataPosition(0) rewinds the parcel so createFromParcel reads from the start of what
        // writeToParcel wrote.
        val parcel = Parcel.obtain().apply { subscription.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(subscription, Subscription.createFromParcel(parcel))
    }
}
