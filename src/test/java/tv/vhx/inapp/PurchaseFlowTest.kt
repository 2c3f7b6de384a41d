/*
 * Drives SubscriptionActivity end to end through sign-up, restore and signed-in purchases, with a
 * local ApiServer holding the accounts and a StoreService installed into the application for
 * billing. Screens and network replies arrive asynchronously, so click, type and shows wait
 * through Host.waitFor for views and texts, and message waits for the newest AlertDialog to show a
 * given string, then closes it. A buy that should succeed is preceded by allowNextBuy and ended by
 * finishBuy, which delivers the buy screen's result. The server is shut down after every test.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.host.StoreService
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.ui.subscription.utils.LineEditText

@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started per test instance; tearDown shuts it down, so each test has its own server and its
     * own accounts.
     */
    private val api = ApiServer().start()
    private val store = StoreService.install(app)
    /**
     * lateinit because start sets it, and a test may call start again to get a fresh activity.
     */
    private lateinit var activity: SubscriptionActivity

    @After
    fun tearDown() = api.shutdown()

    private fun start() {
        activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    }

    private fun click(id: Int) {
        // isShown needs the view and all its ancestors visible, so this waits until the step
        // holding the view is on screen; a null view keeps it waiting.
        Host.waitFor { activity.findViewById<View>(id)?.isShown == true }
        activity.findViewById<View>(id).performClick()
    }

    /**
     * The fields are LineEditText wrappers; the text goes into their inner editText.
     */
    private fun type(id: Int, text: String) = (activity.findViewById<View>(id) as LineEditText).editText.setText(text)

    /**
     * Succeeds only once every given string is among the texts under the decor view.
     */
    private fun shows(vararg texts: String) = Host.waitFor { Host.texts(activity.window.decorView).containsAll(texts.toList()) }

    /** Waits for the message dialog, checks its text and closes it. */
    private fun message(id: Int) {
        // A lambda so every call looks up the newest dialog again; takeIf drops one that has
        // already closed.
        val dialog = { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        Host.waitFor { dialog()?.findViewById<TextView>(android.R.id.message)?.text == activity.getString(id) }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Start, then monthly on Plans, then the sign-up fields with an eight-character password; the
     * caller presses continue.
     */
    private fun signUp(email: String) {
        click(R.id.start_sign_up_button)
        click(R.id.subscription_plans_monthly_button)
        type(R.id.sign_up_email_field, email)
        type(R.id.sign_up_password_field, "secret12")
    }

    /** The unpaid store refuses the buy (message, no account); a paid one ends in Success. */
    @Test
    fun signUpAndBuyAPlan() {
        start()
        click(R.id.start_sign_up_button)
        shows("7-day free trial", "Then $4.99 per month", "$49.99 per year")
        // Back returns from Plans to Start, so signUp can press the start button again.
        activity.onBackPressed()
        signUp("ann@example.com")
        click(R.id.sign_up_continue_button)
        // Before allowNextBuy the store refuses the buy, and no account may be created on the API
        // when billing fails.
        message(R.string.subscription_billing_failed_message_error)
        assertNull(api.accounts["ann@example.com"])

        // The form is still filled in after the message, so pressing continue again retries the
        // buy.
        store.allowNextBuy()
        click(R.id.sign_up_continue_button)
        // Ends the buy screen with a success result, after which the account is created with an
        // active subscription.
        store.finishBuy(activity)
        shows("You're all set. Enjoy watching!")
        assertEquals("active", api.accounts["ann@example.com"]!!.subscriptionStatus)
    }

    /** Nothing to restore shows a message; a store purchase known to the API restores from Start and SignUp. */
    @Test
    fun restore() {
        start()
        click(R.id.start_restore_button)
        // The store has no purchase yet, so restore finds nothing.
        message(R.string.subscription_restore_not_found_message_error)

        // The store's purchase, bought on another device.
        var done = false
        // Calls SubscriptionManager directly to tie a store purchase to an API account, as a
        // purchase on another device would; done flips when its callback runs.
        SubscriptionManager(app, GooglePlaySubscriptionHandler(activity)).purchase(SubscriptionUser(email = "bo@example.com"),
            PurchaseData("tv.vhx", "yearly_plan", store.addPurchase("yearly_plan"))) { done = true }
        Host.waitFor { done }
        // Clearing the vhx preferences drops the signed-in state the purchase left, so the restore
        // below has only the store purchase to go on.
        app.getSharedPreferences("vhx", Context.MODE_PRIVATE).edit().clear().commit()

        click(R.id.start_restore_button)
        shows("You're all set. Enjoy watching!")
        // Restore signs in as the account the purchase belongs to.
        assertEquals("bo@example.com", VHXApplication.preferences.userEmail)

        // Cleared again and a new activity started, this time to restore from the sign-up step.
        app.getSharedPreferences("vhx", Context.MODE_PRIVATE).edit().clear().commit()
        start()
        signUp("bo@example.com")
        click(R.id.sign_up_restore_button)
        shows("You're all set. Enjoy watching!")
    }

    /** A customer signed in with a password buys from Plans with the stored name and email; a cancelled buy shows a message. */
    @Test
    fun signedInPurchase() {
        // An account with a password and an expired subscription, so Plans lets it buy again.
        api.addAccount("cy@example.com", "mast-1234", "Cy", "expired")
        start()
        click(R.id.start_sign_in_button)
        type(R.id.sign_in_email_field, "cy@example.com")
        click(R.id.sign_in_email_continue)
        Host.waitFor { activity.findViewById<View>(R.id.sign_in_password_field)?.isShown == true }
        type(R.id.sign_in_password_field, "mast-1234")
        click(R.id.sign_in_password_continue)
        shows("You're all set. Enjoy watching!")

        start()
        click(R.id.start_sign_up_button)
        // While signed in, Plans buys straight for the stored account with no sign-up fields.
        shows("You are signed in.")
        store.allowNextBuy()
        click(R.id.subscription_plans_monthly_button)
        // A cancelled result shows the cancelled message and leaves Plans ready for another buy.
        store.finishBuy(activity, Activity.RESULT_CANCELED)
        message(R.string.subscription_billing_cancelled_message)

        store.allowNextBuy()
        click(R.id.subscription_plans_monthly_button)
        store.finishBuy(activity)
        shows("You're all set. Enjoy watching!")
        assertEquals("active", api.accounts["cy@example.com"]!!.subscriptionStatus)
    }
}
