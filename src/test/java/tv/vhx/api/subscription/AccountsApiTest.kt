/*
 * Drives SubscriptionActivity under Robolectric against a local ApiServer to check password
 * sign-in, magic-link sign-in, the forgotten-password link and free sign-up, then calls
 * SubscriptionManager directly. The helpers tap buttons by id after idling the main looper, set
 * text fields directly, wait on conditions through Host.waitFor and read the message of the latest
 * AlertDialog that is showing. await turns the callback APIs into plain return values and keeps
 * the first result. Each test gets its own server, which is shut down afterwards.
 */
package tv.vhx.api.subscription

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager.PurchaseResult
import tv.vhx.api.subscription.SubscriptionManager.Result
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult.*
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.host.StoreService
import tv.vhx.inapp.GooglePlaySubscriptionHandler
import tv.vhx.inapp.PurchaseData
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Branded

/** Sign-in, magic link, forgotten password and free account from the phone launcher, and SubscriptionManager's calls, against the replacement API server. */
@RunWith(RobolectricTestRunner::class)
class AccountsApiTest {

    /**
     * JUnit builds a new instance for each test, so each test starts its own server.
     */
    private val server = ApiServer().start()
    private lateinit var activity: SubscriptionActivity
    private val preferences get() = VHXApplication.preferences

    @After
    fun tearDown() = server.shutdown()

    private fun launch() {
        // setup() takes the activity through create, start and resume, so its views are shown.
        activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    }

    /**
     * False when the view is missing, hidden or inside a hidden parent.
     */
    private fun shows(id: Int) = activity.findViewById<View>(id)?.isShown == true

    private fun click(id: Int) {
        // Buttons ignore taps for a second after each tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Host.waitFor { shows(id) }
        activity.findViewById<View>(id).performClick()
        Host.waitFor { true }
    }

    private fun type(id: Int, text: String) {
        // Sets the text directly, with no key events.
        activity.findViewById<LineEditText>(id).text = text
    }

    private fun toPasswordStep(email: String) {
        // Launches a new activity, so each call starts again from the first screen.
        launch()
        click(R.id.start_sign_in_button)
        type(R.id.sign_in_email_field, email)
        click(R.id.sign_in_email_continue)
    }

    /**
     * Null unless the latest dialog is an AlertDialog that is still showing, so a dismissed dialog
     * is not read.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun message() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // Later callbacks are still collected, but only the first result is returned.
        val results = mutableListOf<T>()
        call { results += it }
        Host.waitFor { results.isNotEmpty() }
        return results[0]
    }

    /**
     * Any result other than Completed fails the test through the cast.
     */
    private fun status(call: ((Result<SubscriptionStatusResult>) -> Unit) -> Unit) = (await(call) as Result.Completed).value

    private fun bought(call: ((Result<PurchaseResult>) -> Unit) -> Unit) = (await(call) as Result.Completed).value

    @Test
    fun signInWithPassword() {
        server.addAccount("ann@example.com", "secret1")
        toPasswordStep("ann@example.com")
        // A wrong password must bring up the unauthorized message; dismissing it leaves the
        // password step open for a second try.
        type(R.id.sign_in_password_field, "wrong12")
        click(R.id.sign_in_password_continue)
        Host.waitFor { message() == activity.getString(R.string.subscription_sign_in_unauthorized_message_error) }
        dialog()!!.dismiss()

        type(R.id.sign_in_password_field, "secret1")
        click(R.id.sign_in_password_continue)
        Host.waitFor { shows(R.id.success_message) }
        // A correct password stores the user's id, email and token.
        assertEquals("1", preferences.userId)
        assertEquals("ann@example.com", preferences.userEmail)
        assertEquals(true, preferences.isLoggedIn)

        toPasswordStep("ann@example.com")
        // The address property is set back after the shutdown, so the last sign-in goes where no
        // server is listening and must end in the connection-issue message.
        val url = System.getProperty(ApiServer.PROPERTY)
        server.shutdown()
        System.setProperty(ApiServer.PROPERTY, url)
        type(R.id.sign_in_password_field, "secret1")
        click(R.id.sign_in_password_continue)
        Host.waitFor { message() == activity.getString(R.string.general_errors_connection_issue_message_error) }
    }

    @Test
    fun magicLink() {
        server.addAccount("bo@example.com", "secret1")
        toPasswordStep("bo@example.com")
        click(R.id.sign_in_password_magic_link_button)
        Host.waitFor { shows(R.id.magic_link_resend_email_button) }

        // Leaving asks first, then stops the polling.
        activity.onBackPressed()
        // The positive button confirms leaving the magic-link step.
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        Host.waitFor { shows(R.id.sign_in_password_field) }
        server.confirmMagicLink("bo@example.com")
        // Real time passes for any poll still scheduled; the user still being signed out shows
        // that none of them acted on the confirmation.
        Thread.sleep(2500)
        Host.waitFor { true }
        assertEquals(false, preferences.isLoggedIn)

        click(R.id.sign_in_password_magic_link_button)
        click(R.id.magic_link_resend_email_button)
        // Resending shows the step's loading view first.
        Host.waitFor { shows(R.id.subscription_step_loading) }
        // Sent again: two seconds later the step waits again.
        Host.waitFor {
            // Each check moves the main looper on by 200 ms, so the step's delays get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            !shows(R.id.subscription_step_loading) && activity.findViewById<View>(R.id.magic_link_resend_email_button).isEnabled
        }
        server.confirmMagicLink("bo@example.com")
        Host.waitFor { shows(R.id.success_message) }
        assertEquals(true, preferences.isLoggedIn)
    }

    @Test
    fun forgotPassword() {
        toPasswordStep("cy@example.com")
        click(R.id.sign_in_forgot_password_button)
        // With no app to open the link, the tap only shows the recover-password error toast.
        assertEquals(activity.getString(R.string.subscription_sign_in_recover_password_app_error), ShadowToast.getTextOfLatestToast())

        val url = Branded.forgotPasswordUrlForEmail("cy@example.com")
        val browser = ComponentName("browser", "Browser")
        // A fake browser that handles http views is registered, so the second tap can start it
        // with the forgotten-password url for the email.
        val filter = IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("http") }
        shadowOf(activity.packageManager).apply { addActivityIfNotPresent(browser); addIntentFilterForActivity(browser, filter) }
        click(R.id.sign_in_forgot_password_button)
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun freeAccountSignsInByMagicLink() {
        StoreService.install(RuntimeEnvironment.getApplication())
        launch()
        click(R.id.start_sign_up_button)
        // A free account is chosen on the plans screen; sign-up then goes on to the magic-link
        // step instead of signing in at once.
        click(R.id.subscription_plans_free_account_button)
        type(R.id.sign_up_email_field, "di@example.com")
        type(R.id.sign_up_password_field, "secret1")
        click(R.id.sign_up_continue_button)
        Host.waitFor { shows(R.id.magic_link_resend_email_button) }
        server.confirmMagicLink("di@example.com")
        Host.waitFor { shows(R.id.success_message) }
    }

    @Test
    fun managerCalls() {
        launch()
        val manager = SubscriptionManager(activity, GooglePlaySubscriptionHandler(activity))
        server.addAccount("ann@example.com", "secret1")
        server.addAccount("old@example.com", "secret1", subscriptionStatus = "expired")
        // hasAccount maps an active account to ACTIVE, an expired one to NEED_RENEW and an unknown
        // email to NONE, while isSubscriber with an unknown email gives UNKNOWN instead.
        assertEquals(ACTIVE, status { manager.hasAccount("ann@example.com", it) })
        assertEquals(NEED_RENEW, status { manager.hasAccount("old@example.com", it) })
        assertEquals(NONE, status { manager.hasAccount("nobody@example.com", it) })
        assertEquals(UNKNOWN, status { manager.isSubscriber("nobody@example.com", it) })
        // Before any sign-in there is no subscriber, whether asked by callback or by Single.
        assertEquals(NONE, status { manager.isSubscriber(it) })
        assertEquals(NONE, manager.isSubscriber().blockingGet())

        await<Any> { manager.authenticate(SubscriptionUser(email = "ann@example.com", password = "secret1"), it) }
        // With the stored email removed, the signed-in user must still be found as ACTIVE and the
        // email written back.
        preferences.setUserEmail(null)
        assertEquals(ACTIVE, manager.isSubscriber().blockingGet())
        assertEquals(ACTIVE, status { manager.isSubscriber(it) })
        assertEquals("ann@example.com", preferences.userEmail)
        // Changing only the stored email changes the status, so isSubscriber goes by that email.
        preferences.setUserEmail("old@example.com")
        assertEquals(NEED_RENEW, status { manager.isSubscriber(it) })

        // Creating a free account stores its email.
        assertEquals(PurchaseResult.SUCCESS, bought { manager.createFreeAccount(SubscriptionUser(email = "free@example.com"), it) })
        assertEquals("free@example.com", preferences.userEmail)
        // That account has no password: a sign-in with one gets a link (405).
        val signIn = await<Result<SubscriptionManager.AuthenticationResult>> { manager.authenticate(SubscriptionUser(email = "free@example.com", password = "secret1"), it) }
        assertEquals(SubscriptionManager.AuthenticationResult.MAGIC_LINK, (signIn as Result.Completed).value)

        val purchase = PurchaseData("tv.vhx", "monthly_plan", "purchase-1")
        assertNull(await { manager.getPurchaseEmail(purchase, it) })
        assertEquals(PurchaseResult.SUCCESS, bought { manager.purchase(SubscriptionUser(email = "paid@example.com"), purchase, it) })
        assertEquals("paid@example.com", await { manager.getPurchaseEmail(purchase, it) })

        var dismissed = false
        // Here the expired message is an AlertDialog with the sign-in-only text, and its positive
        // button runs the dismiss callback.
        SubscriptionManager.showSubscriptionExpiredMessage(activity) { dismissed = true }
        assertEquals(activity.getString(R.string.general_renew_message_text_sign_in_only), message())
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        Host.waitFor { dismissed }
    }

    /**
     * The television qualifier gives a TV UI mode: SubscriptionActivity then shows no dialog,
     * while TvHomeActivity shows a TvFullScreenDialog tagged with its class name.
     */
    @Test
    @Config(qualifiers = "television")
    fun expiredMessageOnTvOnlyInTvHome() {
        launch()
        SubscriptionManager.showSubscriptionExpiredMessage(activity)
        assertNull(ShadowDialog.getLatestDialog())
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        SubscriptionManager.showSubscriptionExpiredMessage(home)
        Host.waitFor { home.supportFragmentManager.findFragmentByTag(TvFullScreenDialog::class.java.name) != null }
    }
}
