/*
 * Checks the phone layouts of the subscription steps in SubscriptionActivity: the texts each step
 * shows, when continue buttons are enabled, and what the links open. Each test builds the activity
 * through start with a freshly installed StoreService and talks to a local ApiServer that is shut
 * down afterwards. Steps appear asynchronously, so click and shows poll with Host.waitFor, and
 * opened reads the next started intent, giving a WebViewActivity url when one is set and the
 * target class name otherwise.
 */
package tv.vhx.ui.subscription

import android.view.View
import android.view.inputmethod.EditorInfo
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
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.User
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.host.StoreService
import tv.vhx.support.ContactSupportActivity
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Branded
import tv.vhx.util.ui.WebViewActivity

@RunWith(RobolectricTestRunner::class)
class PhoneStepViewsTest {

    private val api = ApiServer().start()
    private lateinit var activity: SubscriptionActivity

    @After
    fun tearDown() = api.shutdown()

    private fun start() {
        StoreService.install(RuntimeEnvironment.getApplication())
        activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    }

    private fun view(id: Int): View = activity.findViewById(id)

    private fun click(id: Int) {
        // Waits until the step holding the view is on screen before clicking.
        Host.waitFor { activity.findViewById<View>(id)?.isShown == true }
        view(id).performClick()
    }

    private fun type(id: Int, text: String) = (view(id) as LineEditText).editText.setText(text)

    /** Waits until the screen shows all these texts. */
    private fun shows(vararg texts: String) = Host.waitFor { Host.texts(activity.window.decorView).containsAll(texts.toList()) }

    /** The url of the web page the step opened last, or the activity it opened. */
    private fun opened() = shadowOf(activity).nextStartedActivity.let { it.getStringExtra(WebViewActivity.EXTRA_URL) ?: it.component?.className }

    @Test
    fun signInRefusesInvalidEmailAndPassword() {
        start()
        click(R.id.start_sign_in_button)
        shows("Sign in", "Enter the email address of your account.", "[Email address]", "Continue")
        type(R.id.sign_in_email_field, "ann@")
        // An incomplete email disables continue and shows the email error without any click.
        assertFalse(view(R.id.sign_in_email_continue).isEnabled)
        shows("Please enter a valid email address.")
        type(R.id.sign_in_email_field, "ann@example.com")
        click(R.id.sign_in_email_continue)
        // Continue saves the email to preferences before the password step.
        assertEquals("ann@example.com", VHXApplication.preferences.subscriptionEmail)

        shows("Sign in", "[Password]", "Show password", "Forgot your password?", "Email me a sign-in link instead")
        type(R.id.sign_in_password_field, "abc")
        assertFalse(view(R.id.sign_in_password_continue).isEnabled)
        // A short password only disables continue; the error waits for the keyboard's done action.
        assertFalse("Enter a valid password." in Host.texts(activity.window.decorView))
        (view(R.id.sign_in_password_field) as LineEditText).editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        shows("Enter a valid password.")

        // The link option sends a sign-in link; confirming it on the server signs the user in and
        // ends at Success.
        click(R.id.sign_in_password_magic_link_button)
        shows("Check your email", "We sent a sign-in link to ann@example.com.", "Resend email")
        api.confirmMagicLink("ann@example.com")
        shows("You're all set. Enjoy watching!")
    }

    @Test
    fun plansAndSignUpOpenTermsAndContact() {
        start()
        click(R.id.start_sign_up_button)
        shows("Choose your Harbor Cinema plan", "Cancel anytime.", "7-day free trial", "Then $4.99 per month",
            "$49.99 per year", "Every year", "Continue with a free account")
        click(R.id.subscription_plans_terms_button)
        // Terms opens the web view at the brand's terms url.
        assertEquals(Branded.termsOfServiceUrl, opened())

        click(R.id.subscription_plans_free_account_button)
        shows("Create your account", "[Email address]", "[Password]", "Already have an account? Sign in",
            "Restore purchase", "Terms of Service and Privacy Policy", "Contact support")
        type(R.id.sign_up_email_field, "ann@example.com")
        type(R.id.sign_up_password_field, "a")
        // A one-character password keeps continue disabled.
        assertFalse(view(R.id.sign_up_continue_button).isEnabled)
        click(R.id.sign_up_terms_button)
        assertEquals(Branded.termsOfServiceUrl, opened())
        click(R.id.sign_up_contact_button)
        // Contact support starts ContactSupportActivity rather than a web page, so opened returns
        // its class name.
        assertEquals(ContactSupportActivity::class.java.name, opened())
    }

    @Test
    fun renewingCustomerSeesPricesWithoutTrial() {
        start()
        // Signed in after start with an expired subscription: Plans then shows renew text and
        // prices without the trial.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("token1")
        VHXApplication.preferences.setUserDetails(User("ann@example.com", "Ann", "expired"))
        click(R.id.start_sign_up_button)
        shows("Renew your Harbor Cinema subscription", "You are signed in.", "$4.99 per month", "Every month", "Restore purchase")
        assertFalse("7-day free trial" in Host.texts(activity.window.decorView))
    }
}
