/*
 * Runs the subscription flow on TvHomeActivity under the television qualifier, against a local
 * ApiServer and a StoreService installed at each start call. The step getter reads the current
 * SubscriptionStep from the TvSubscriptionFragment's flow, and tests wait on it to know a move
 * between steps is done. The helpers build on each other: toSignUp goes Start, Plans, monthly;
 * toTvSignIn fills valid sign-up fields and answers consent to reach the activation-code step;
 * signInWithPassword takes the password option from there. click advances the main looper 200 ms
 * after each click so delayed mode swaps have run before the next check.
 */
package tv.vhx.tv

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.host.StoreService
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.ui.subscription.SubscriptionStep

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvFlowTest {

    private val api = ApiServer().start()
    /**
     * Set by start; calling start again replaces it with a controller for a new activity.
     */
    private lateinit var host: ActivityController<TvHomeActivity>
    /**
     * A getter, so it always reads the activity of the controller start set last.
     */
    private val activity get() = host.get()

    @After
    fun tearDown() = api.shutdown()

    /**
     * Looks up the fragment by its class name used as tag; the cast and !! assume it has been
     * added and its flow set.
     */
    private val step get() = (activity.supportFragmentManager.findFragmentByTag(TvSubscriptionFragment::class.java.name) as TvSubscriptionFragment).flow!!.currentStep

    private fun texts() = Host.texts(activity.window.decorView)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Lets the sign-up modes swap after KEYBOARD_DISMISS_DELAY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /**
     * TV fields are compound views whose EditText has the id input.
     */
    private fun type(field: Int, text: String) = activity.findViewById<View>(field).findViewById<EditText>(R.id.input).setText(text)

    /**
     * Waits until the full-screen dialog fragment has a view, then returns its title text.
     */
    private fun dialogTitle(): String? {
        Host.waitFor { activity.supportFragmentManager.findFragmentByTag(TvFullScreenDialog::class.java.name)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(TvFullScreenDialog::class.java.name)!!.view!!
                .findViewById<TextView>(R.id.tv_dialog_title).text.toString()
    }

    /**
     * Installs the store with the given products before building the activity; an empty list gives
     * a store with no plans.
     */
    private fun start(products: List<String> = StoreService.plans()) {
        StoreService.install(RuntimeEnvironment.getApplication(), products)
        host = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
    }

    /** Start > Plans > monthly: the sign-up fields. */
    private fun toSignUp() {
        start()
        click(R.id.start_sign_up_button)
        Host.waitFor { activity.findViewById<View>(R.id.subscription_plans_monthly_button)?.isShown == true }
        click(R.id.subscription_plans_monthly_button)
        // Being on the SignUp step is not enough; the monthly price line must be rendered too.
        Host.waitFor { step is SubscriptionStep.SignUp && "Create your account to subscribe for $4.99, billed monthly." in texts() }
    }

    /** Sign-up, consent agreed: the activation-code sign-in. */
    private fun toTvSignIn() {
        toSignUp()
        type(R.id.new_account_email_field, "ann@example.com")
        type(R.id.new_account_password_field, "secret1")
        // Continue with valid fields brings up the consent choice; a click on this id then moves
        // on to TvSignIn, as signUpWithConsent does with the password field's id.
        click(R.id.new_account_continue_button)
        click(R.id.new_account_email_field)
        Host.waitFor { step is SubscriptionStep.TvSignIn }
    }

    /** The code sign-in's password option, with email and password sent. */
    private fun signInWithPassword(email: String, password: String) {
        toTvSignIn()
        // The code sign-in offers a password option that switches to SignInEmailPassword.
        click(R.id.sign_in_options_password_button)
        Host.waitFor { step is SubscriptionStep.SignInEmailPassword }
        type(R.id.sign_in_email_field, email)
        type(R.id.sign_in_password_field, password)
        click(R.id.sign_in_continue_button)
    }

    /** Start and Plans in the TV layouts; without store plans, the TV dialog. */
    @Test
    fun startAndPlans() {
        start()
        // Keeps only the welcome line and the four Start buttons from the screen texts, so just
        // their order is checked.
        assertEquals(listOf("Welcome to Harbor Cinema", "Start your free trial", "Sign in", "Browse", "Restore purchase"),
                texts().filter { it.startsWith("Welcome") || it in setOf("Start your free trial", "Sign in", "Browse", "Restore purchase") })
        click(R.id.start_sign_up_button)
        // Plans has loaded once the yearly price shows.
        Host.waitFor { texts().any { "$49.99" in it } }
        assertTrue("Choose a plan" in texts())
    }

    @Test
    fun plansWithoutStore() {
        start(products = emptyList())
        click(R.id.start_sign_up_button)
        // With no store products, pressing the sign-up button brings up the TV store-unavailable
        // dialog.
        assertEquals(activity.getString(R.string.general_errors_store_unavailable_title_error_google), dialogTitle())
    }

    /** Continue needs valid fields; consent, back to the fields, and agree goes on to the code. */
    @Test
    fun signUpWithConsent() {
        toSignUp()
        val continueButton = activity.findViewById<View>(R.id.new_account_continue_button)
        // The space is dropped as it is typed, and an email without @ keeps continue disabled.
        type(R.id.new_account_email_field, "ann example.com")
        type(R.id.new_account_password_field, "secret1")
        assertFalse(continueButton.isEnabled)
        assertEquals("annexample.com", activity.findViewById<View>(R.id.new_account_email_field).findViewById<EditText>(R.id.input).text.toString())
        type(R.id.new_account_email_field, "ann@example.com")
        // A five-character password also keeps continue disabled; the seven-character one enables
        // it.
        type(R.id.new_account_password_field, "short")
        assertFalse(continueButton.isEnabled)
        type(R.id.new_account_password_field, "secret1")
        assertTrue(continueButton.isEnabled)

        click(R.id.new_account_continue_button)
        // Continue saves the email to preferences before consent is shown.
        assertEquals("ann@example.com", VHXApplication.preferences.subscriptionEmail)
        assertTrue(texts().containsAll(listOf("Stay in touch", "Yes, send me news", "No, thanks")))
        activity.onBackPressed()
        // Back goes from consent to the fields; idling lets the delayed mode swap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue("Create your account" in texts() && "Stay in touch" !in texts())

        click(R.id.new_account_continue_button)
        click(R.id.new_account_password_field)
        Host.waitFor { step is SubscriptionStep.TvSignIn }
    }

    /** The code from the API; activating it ends in Success, whose button ends the flow. */
    @Test
    fun activationCode() {
        toTvSignIn()
        val code = activity.findViewById<TextView>(R.id.sign_in_options_code)
        // Waits for the six-character code fetched from the API.
        Host.waitFor { code.text.length == 6 }
        click(R.id.sign_in_options_code_button)
        // Pressing the code button hides the options menu.
        assertFalse(activity.findViewById<View>(R.id.sign_in_options_menu).isShown)
        // Activating the code on the server is what the flow's polling picks up to reach Success.
        assertTrue(api.activateCode(code.text.toString(), "ann@example.com"))
        Host.waitFor { step is SubscriptionStep.Success }
        assertTrue("Start watching" in texts())
        click(R.id.start_watching)
        // Start watching finishes the activity.
        assertTrue(activity.isFinishing)
    }

    /** Closing the TV home stops the code polling: an activation afterwards signs nobody in. */
    @Test
    fun activationCodeStopsWithItsHost() {
        toTvSignIn()
        val code = activity.findViewById<TextView>(R.id.sign_in_options_code)
        Host.waitFor { code.text.length == 6 }
        // Takes the activity through pause, stop and destroy before the code is activated, so
        // later polling must not sign anyone in.
        host.pause().stop().destroy()
        assertTrue(api.activateCode(code.text.toString(), "ann@example.com"))
        // Three seconds of real time so a poll still scheduled would have had time to run, then a
        // wait that holds at once.
        Thread.sleep(3000)
        Host.waitFor { true }
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun activationCodeWithServerDown() {
        // The server is down before the flow starts, so the code request fails and the code view
        // shows the no-connection text.
        api.shutdown()
        toTvSignIn()
        Host.waitFor { activity.findViewById<TextView>(R.id.sign_in_options_code).text == activity.getString(R.string.general_no_connection_error) }
    }

    /** Password sign-in from the options; a wrong password shows a message, the right one Success. */
    @Test
    fun emailAndPassword() {
        api.addAccount("bob@example.com", "secret1")
        signInWithPassword("bob@example.com", "wrong12")
        // A wrong password opens the full-screen dialog with the unauthorized title; the form
        // stays for the retry below.
        assertEquals(activity.getString(R.string.subscription_sign_in_unauthorized_message_error), dialogTitle())
        type(R.id.sign_in_password_field, "secret1")
        click(R.id.sign_in_continue_button)
        Host.waitFor { step is SubscriptionStep.Success }
    }

    /** On TV, an account without a password gets a link; restarted there, Activation has no earlier step and leaving asks once. */
    @Test
    fun magicLinkLeftAfterRestartAsksOnce() {
        // An account with only an email and no password, so password sign-in leads to Activation
        // with a sign-in link.
        api.addAccount("cy@example.com")
        signInWithPassword("cy@example.com", "secret1")
        Host.waitFor { step is SubscriptionStep.Activation }
        // A new TvHomeActivity resumes at Activation, which has no earlier step, so back asks to
        // leave; confirming finishes the activity.
        start()
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        Host.waitFor { true }
        assertTrue(activity.isFinishing)
    }
}
