package tv.vhx.api.subscription

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.host.StoreService
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.Branded

/** J3, J4, J5, J9: sign-in and sign-up from the phone launcher against the replacement API server. */
@RunWith(RobolectricTestRunner::class)
class SignInFlowTest {

    private val server = ApiServer().start()
    private lateinit var activity: SubscriptionActivity

    @After
    fun tearDown() = server.shutdown()

    private fun launch() {
        activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    }

    private fun shows(id: Int) = activity.findViewById<View>(id)?.isShown == true

    private fun click(id: Int) {
        // Buttons ignore taps for a second after each tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(id).performClick()
        Host.waitFor { true }
    }

    private fun type(id: Int, text: String) {
        activity.findViewById<LineEditText>(id).text = text
    }

    private fun toPasswordStep(email: String) {
        launch()
        click(R.id.start_sign_in_button)
        type(R.id.sign_in_email_field, email)
        click(R.id.sign_in_email_continue)
    }

    private fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    private fun dialogMessage() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun signInWithPassword() {
        server.addAccount("ann@example.com", "secret1")
        toPasswordStep("ann@example.com")
        type(R.id.sign_in_password_field, "wrong12")
        click(R.id.sign_in_password_continue)
        Host.waitFor { dialogMessage() == activity.getString(R.string.subscription_sign_in_unauthorized_message_error) }
        dialog()!!.dismiss()

        type(R.id.sign_in_password_field, "secret1")
        click(R.id.sign_in_password_continue)
        Host.waitFor { shows(R.id.success_message) }
        assertEquals("1", VHXApplication.preferences.userId)
        assertEquals("ann@example.com", VHXApplication.preferences.userEmail)
        assertEquals(true, VHXApplication.preferences.isLoggedIn)

        // With the server down, the network error shows.
        toPasswordStep("ann@example.com")
        val url = System.getProperty(ApiServer.PROPERTY)
        server.shutdown()
        System.setProperty(ApiServer.PROPERTY, url)
        type(R.id.sign_in_password_field, "secret1")
        click(R.id.sign_in_password_continue)
        Host.waitFor { dialogMessage() == activity.getString(R.string.general_errors_connection_issue_message_error) }
    }

    @Test
    fun magicLink() {
        server.addAccount("bo@example.com", "secret1")
        toPasswordStep("bo@example.com")
        click(R.id.sign_in_password_magic_link_button)
        Host.waitFor { shows(R.id.magic_link_resend_email_button) }

        // Leaving asks first, then stops the polling.
        activity.onBackPressed()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor { shows(R.id.sign_in_password_field) }
        server.confirmMagicLink("bo@example.com")
        Thread.sleep(2500)
        Host.waitFor { true }
        assertEquals(false, VHXApplication.preferences.isLoggedIn)

        click(R.id.sign_in_password_magic_link_button)
        click(R.id.magic_link_resend_email_button)
        Host.waitFor { shows(R.id.subscription_step_loading) }
        // Sent again: two seconds later the step waits again.
        Host.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            !shows(R.id.subscription_step_loading) && activity.findViewById<View>(R.id.magic_link_resend_email_button).isEnabled
        }
        server.confirmMagicLink("bo@example.com")
        Host.waitFor { shows(R.id.success_message) }
        assertEquals(true, VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun forgotPasswordOpensResetPage() {
        toPasswordStep("cy@example.com")
        click(R.id.sign_in_forgot_password_button)
        assertEquals(activity.getString(R.string.subscription_sign_in_recover_password_app_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        val url = Branded.forgotPasswordUrlForEmail("cy@example.com")
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
        click(R.id.sign_in_forgot_password_button)
        assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun freeAccountSignsInByMagicLink() {
        StoreService.install(RuntimeEnvironment.getApplication())
        launch()
        click(R.id.start_sign_up_button)
        Host.waitFor { shows(R.id.subscription_plans_free_account_button) }
        click(R.id.subscription_plans_free_account_button)
        type(R.id.sign_up_email_field, "di@example.com")
        type(R.id.sign_up_password_field, "secret1")
        click(R.id.sign_up_continue_button)
        Host.waitFor { shows(R.id.magic_link_resend_email_button) }

        server.confirmMagicLink("di@example.com")
        Host.waitFor { shows(R.id.success_message) }
    }
}
