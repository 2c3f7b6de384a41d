/*
 * Checks ContactSupportActivity's form: field validation while typing and on send, prefilling from
 * a signed-in user, the request handed to the Support SDK, and surviving recreation.
 * Support.INSTANCE.requests is emptied before each test, so assertions on it see only that test's
 * request. chooseIssue opens the issue picker and clicks a list row by position; it and send then
 * call Host.waitFor with a condition that holds at once. A sent request finishes the activity with
 * a toast; a failed one keeps the activity and everything typed.
 */
package tv.vhx.support

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_support_contact.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.User
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.host.Host
import tv.vhx.util.Branded
import zendesk.core.Zendesk
import zendesk.support.Support

/** The contact support form (the activity is its start; SignUp's contact option opens it). */
@RunWith(RobolectricTestRunner::class)
class ContactSupportActivityTest {

    /**
     * Padded with spaces at both ends and long enough to pass the details check; the description
     * that is sent must be the trimmed text.
     */
    private val details = "  The video stops after ten seconds every time.  "

    /**
     * requests lives on the Support singleton and is shared across tests, so it is emptied first.
     */
    @Before
    fun setUp() = Support.INSTANCE.requests.clear()

    private fun launch() = Robolectric.buildActivity(ContactSupportActivity::class.java).setup()

    private fun ContactSupportActivity.chooseIssue(index: Int) {
        issueClickArea.performClick()
        // The issue picker is the newest AlertDialog; rows are picked by position, and the tests
        // check which issue they got through issueField's text.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, index, index.toLong())
        Host.waitFor { true }
    }

    private fun ContactSupportActivity.send() {
        sendButton.performClick()
        Host.waitFor { true }
    }

    @Test
    fun guestFillsTheFormFieldByFieldAndSends() {
        val activity = launch().get()
        assertEquals("", activity.emailField.text.toString())
        assertTrue(activity.emailField.isEnabled)

        // Errors come both on send and while typing: the name error clears as soon as text is
        // entered, and a bad email is flagged without a send.
        activity.send()
        assertEquals(activity.getString(R.string.settings_contact_support_name_field_error), activity.nameLayout.error)
        activity.nameField.setText("Bo")
        assertNull(activity.nameLayout.error)
        activity.emailField.setText("bo@")
        assertEquals(activity.getString(R.string.general_invalid_email_error), activity.emailLayout.error)
        activity.emailField.setText("bo@example.com")
        activity.send()
        assertEquals(activity.getString(R.string.settings_contact_support_issue_field_initial_placeholder), activity.issueLayout.error)

        activity.chooseIssue(2)
        assertEquals(activity.getString(R.string.settings_contact_support_subscription_management_text), activity.issueField.text.toString())
        assertNull(activity.issueLayout.error)
        // Too-short details turn the label into the error text in error_color and dim the send
        // button to 0.6 alpha; sending then creates no request.
        activity.detailsField.setText("Too short")
        assertEquals(activity.getString(R.string.settings_contact_support_details_field_error), activity.detailsLabel.text)
        assertEquals(ContextCompat.getColor(activity, R.color.error_color), activity.detailsLabel.currentTextColor)
        assertEquals(0.6F, activity.sendButton.alpha)
        activity.send()
        assertTrue(Support.INSTANCE.requests.isEmpty())

        activity.detailsField.setText(details)
        // Valid details bring the button back to full alpha.
        assertEquals(1F, activity.sendButton.alpha)
        activity.send()
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.settings_contact_support_request_sent_text), ShadowToast.getTextOfLatestToast())
        val request = Support.INSTANCE.requests.single()
        // The subject starts with an app version string and ends with the name entered.
        assertTrue(request.subject!!.startsWith("Android app 5.604.1") && request.subject!!.endsWith("Bo"))
        assertEquals(details.trim(), request.description)
        // Custom fields keyed by their numeric ids: the issue key, brand name, site id, source and
        // a false flag are checked, out of eight fields in all.
        val fields = request.customFields.associate { it.id to it.value }
        assertEquals("subscription_management", fields[360016862014])
        assertEquals(Branded.name, fields[360016861634])
        assertEquals(Branded.siteId, fields[360018110293])
        assertEquals("customer_android_app", fields[360017104353])
        assertEquals(false, fields[360019303873])
        assertEquals(8, fields.size)
        // One tag, built from the site id.
        assertEquals(listOf("site_${Branded.siteId}"), request.tags)
        assertEquals("Bo" to "bo@example.com", request.requesterName to request.requesterEmail)
    }

    @Test
    fun signedInUserHasALockedEmailAndAnErrorKeepsTheForm() {
        // A stored user plus an OAuth token makes the activity treat the user as signed in.
        VHXApplication.preferences.setUserDetails(User("ann@example.com", "Ann"))
        VHXApplication.preferences.privateOAuthToken = OAuthToken("token")
        val activity = launch().get()
        assertEquals("Ann", activity.nameField.text.toString())
        assertEquals("ann@example.com", activity.emailField.text.toString())
        assertFalse(activity.emailField.isEnabled)

        activity.chooseIssue(0)
        activity.detailsField.setText(details)
        Zendesk.INSTANCE.init(activity, "", "", "") // blank settings: the desk is not initialised
        activity.send()
        // The failed send keeps the activity open, hides the progress overlay and leaves the
        // untrimmed details in place for a retry.
        assertFalse(activity.isFinishing)
        assertEquals(activity.getString(R.string.item_details_generic_title_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.progressLayout.isShown)
        assertTrue(Support.INSTANCE.requests.isEmpty())
        assertEquals(details, activity.detailsField.text.toString())
    }

    @Test
    fun theFormSurvivesRecreation() {
        val controller = launch()
        controller.get().run {
            nameField.setText("Cy")
            emailField.setText("cy@example.com")
            chooseIssue(8)
            detailsField.setText(details)
        }
        // recreate destroys and rebuilds the activity, so every field, the chosen issue included,
        // must come back from saved state.
        val activity = controller.recreate().get()
        assertEquals("Cy", activity.nameField.text.toString())
        assertEquals("cy@example.com", activity.emailField.text.toString())
        assertEquals(activity.getString(R.string.settings_contact_support_other_text), activity.issueField.text.toString())
        assertEquals(details, activity.detailsField.text.toString())
        activity.send()
        // The restored issue is still a real choice and not just text: its key, other, is sent as
        // the first custom field.
        assertEquals("other", Support.INSTANCE.requests.single().customFields.first().value)
    }
}
