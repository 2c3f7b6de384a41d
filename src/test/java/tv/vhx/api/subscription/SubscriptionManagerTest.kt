package tv.vhx.api.subscription

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager.PurchaseResult
import tv.vhx.api.subscription.SubscriptionManager.Result
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult.*
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.inapp.GooglePlaySubscriptionHandler
import tv.vhx.inapp.PurchaseData
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity

/** J15: SubscriptionManager's public calls against the replacement API server. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionManagerTest {

    private val server = ApiServer().start()
    private lateinit var activity: AppCompatActivity
    private lateinit var manager: SubscriptionManager
    private val preferences get() = VHXApplication.preferences

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        manager = SubscriptionManager(activity, GooglePlaySubscriptionHandler(activity))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val results = mutableListOf<T>()
        call { results += it }
        Host.waitFor { results.isNotEmpty() }
        return results[0]
    }

    private fun status(call: ((Result<SubscriptionStatusResult>) -> Unit) -> Unit) = (await(call) as Result.Completed).value

    private fun purchase(call: ((Result<PurchaseResult>) -> Unit) -> Unit) = (await(call) as Result.Completed).value

    @Test
    fun statusChecks() {
        server.addAccount("ann@example.com", "secret1")
        server.addAccount("old@example.com", "secret1", subscriptionStatus = "expired")
        assertEquals(ACTIVE, status { manager.hasAccount("ann@example.com", it) })
        assertEquals(NEED_RENEW, status { manager.hasAccount("old@example.com", it) })
        assertEquals(NONE, status { manager.hasAccount("nobody@example.com", it) })
        assertEquals(UNKNOWN, status { manager.isSubscriber("nobody@example.com", it) })

        // Neither a stored email nor a token.
        assertEquals(NONE, status { manager.isSubscriber(it) })
        assertEquals(NONE, manager.isSubscriber().blockingGet())

        await<Any> { manager.authenticate(SubscriptionUser(email = "ann@example.com", password = "secret1"), it) }
        preferences.setUserEmail(null)
        assertEquals(ACTIVE, status { manager.isSubscriber(it) })
        assertEquals("ann@example.com", preferences.userEmail)
        preferences.setUserEmail("old@example.com")
        assertEquals(NEED_RENEW, manager.isSubscriber().blockingGet())
        assertEquals(NEED_RENEW, status { manager.isSubscriber(it) })
    }

    @Test
    fun freeAccountPurchaseAndPurchaseEmail() {
        assertEquals(PurchaseResult.SUCCESS, purchase { manager.createFreeAccount(SubscriptionUser(email = "free@example.com", password = "secret1"), it) })
        assertEquals("free@example.com", preferences.userEmail)
        assertEquals(NEED_RENEW, status { manager.hasAccount("free@example.com", it) })

        val purchase = PurchaseData("tv.vhx", "monthly_plan", "purchase-1")
        assertNull(await { manager.getPurchaseEmail(purchase, it) })
        assertEquals(PurchaseResult.SUCCESS, purchase { manager.purchase(SubscriptionUser(email = "paid@example.com", password = "secret1"), purchase, it) })
        assertEquals("paid@example.com", await { manager.getPurchaseEmail(purchase, it) })
        assertEquals(ACTIVE, status { manager.hasAccount("paid@example.com", it) })
    }

    @Test
    fun expiredMessageOnPhone() {
        var dismissed = false
        SubscriptionManager.showSubscriptionExpiredMessage(activity) { dismissed = true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.general_renew_message_text_sign_in_only),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor { dismissed }
    }

    @Test
    @Config(qualifiers = "television")
    fun expiredMessageOnTvOnlyInTvHome() {
        SubscriptionManager.showSubscriptionExpiredMessage(activity)
        assertNull(ShadowDialog.getLatestDialog())

        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        SubscriptionManager.showSubscriptionExpiredMessage(home)
        Host.waitFor { home.supportFragmentManager.findFragmentByTag(TvFullScreenDialog::class.java.name)?.view != null }
        val title = home.supportFragmentManager.findFragmentByTag(TvFullScreenDialog::class.java.name)!!.requireView()
            .findViewById<TextView>(R.id.tv_dialog_title).text.toString()
        assertEquals(home.getString(R.string.general_renew_message_tv_text), title)
    }
}
