/*
 * Shows a contact-support form with name, email, issue and details fields and files it as a
 * Zendesk support request. onCreate initialises the Zendesk and Support singletons, fills in name
 * and email for a logged-in user and wires the buttons. onResume subscribes to text changes so
 * that each field re-validates as it is edited and the send button dims while the form is
 * incomplete; onPause clears those subscriptions. The chosen issue is kept in two places: its
 * display text in issueField and its submission value in issueField.tag, and both must match the
 * parallel issues and issueValues arrays to pass. Form state, tag included, is saved and restored
 * when the activity is recreated.
 */
package tv.vhx.support

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.InitialValueObservable
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_support_contact.*

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyTheme
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

import zendesk.core.AnonymousIdentity
import zendesk.core.Zendesk
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class ContactSupportActivity : AppCompatActivity() {

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; KEY_ISSUE_VALUE is
         * written only when a tag is set.
         */
        private const val KEY_NAME = "key_name"
        private const val KEY_EMAIL = "key_email"
        private const val KEY_ISSUE = "key_issue"
        private const val KEY_ISSUE_VALUE = "key_issue_value"
        private const val KEY_DETAILS = "key_details"

        private const val PLATFORM_NAME = "Android"

        /**
         * Minimum character count for the details text, counted before trimming, so whitespace
         * counts: 29 characters fail and 30 pass.
         */
        private const val DETAILS_MIN_LENGTH = 30
    }

    /**
     * Holds the field subscriptions made in onResume; clear() in onPause disposes them but keeps
     * the container usable, so the next onResume can add fresh ones.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Display labels for the issue picker. Position i must line up with position i in issueValues,
     * because a pick stores issueValues[which] alongside issues[which]. Lazy so that getString
     * runs only once resources are available.
     */
    private val issues: Array<String> by lazy {
        arrayOf(
            getString(R.string.settings_contact_support_playback_issue_text),
            getString(R.string.settings_contact_support_account_issue_text),
            getString(R.string.settings_contact_support_subscription_management_text),
            getString(R.string.settings_contact_support_content_specific_text),
            getString(R.string.settings_contact_support_payment_issues_text),
            getString(R.string.settings_contact_support_offline_downloads_text),
            getString(R.string.settings_contact_support_subtitles_text),
            getString(R.string.settings_contact_support_data_request_text),
            getString(R.string.settings_contact_support_other_text)
        )
    }

    /**
     * Submission values from a string-array resource; it needs at least as many entries as issues,
     * since picked indexes are used on both arrays.
     */
    private val issueValues: Array<String> by lazy {
        resources.getStringArray(R.array.vimeo_zendesk_issue_category_values)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        applyTheme()

        // Phones are locked to portrait; other device types keep their default orientation.
        if (Device.type == Device.Type.PHONE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_support_contact)

        val url = getString(R.string.zendesk_url)
        val appId = getString(R.string.zendesk_app_id)
        val clientId = getString(R.string.zendesk_oauth_client_id)

        // Both SDK singletons are initialised on every create, before sendRequest asks
        // Support.INSTANCE for its provider.
        Zendesk.INSTANCE.init(this, url, appId, clientId)
        Support.INSTANCE.init(Zendesk.INSTANCE)

        // A logged-in user's email is filled in, locked and drawn in the secondary text color; the
        // name is filled in but stays editable.
        if (VHXApplication.preferences.isLoggedIn) {
            nameField.setText(VHXApplication.preferences.userName)
            emailField.setText(VHXApplication.preferences.userEmail)
            emailField.isEnabled = false
            emailField.setTextColor(ThemeManager.getAttributeColor(this, R.attr.secondaryTextColor))
        }

        closeButton.setOnClickListener { finish() }
        issueClickArea.setOnClickListener { showIssueListDialog() }
        sendButton.setOnClickListener {

            // Validation runs with errors shown, so the first failing field gets its error and
            // focus, and nothing is sent.
            if (validateFields()) {
                sendRequest()
            }
        }
    }

    /**
     * Runs after onCreate, so saved values replace the prefilled name and email. The issue tag and
     * text are both restored, because validateIssue needs both.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {

        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState != null) {

            nameField.setText(savedInstanceState.getString(KEY_NAME))
            emailField.setText(savedInstanceState.getString(KEY_EMAIL))

            if (savedInstanceState.containsKey(KEY_ISSUE_VALUE)) {
                issueField.tag = savedInstanceState.getString(KEY_ISSUE_VALUE)
            }

            issueField.setText(savedInstanceState.getString(KEY_ISSUE))
            detailsField.setText(savedInstanceState.getString(KEY_DETAILS))
        }
    }

    /**
     * Each per-field subscription skips the initial value, so opening the screen does not flag
     * empty fields; errors appear only after an edit.
     */
    override fun onResume() {
        super.onResume()

        val nameObjectChain: InitialValueObservable<TextViewAfterTextChangeEvent> = RxTextView.afterTextChangeEvents(nameField)
        nameObjectChain.skipInitialValue()
            .subscribeBy(
                onError = {},
                onNext = { validateName() }
            )
            .addTo(disposables)

        val emailObjectChain: InitialValueObservable<TextViewAfterTextChangeEvent> = RxTextView.afterTextChangeEvents(emailField)
        emailObjectChain.skipInitialValue()
            .subscribeBy(
                onError = {},
                onNext = { validateEmail() }
            )
            .addTo(disposables)

        val issueObjectChain: InitialValueObservable<TextViewAfterTextChangeEvent> = RxTextView.afterTextChangeEvents(issueField)
        issueObjectChain
            .skipInitialValue()
            .subscribeBy(
                onError = {},
                onNext = { validateIssue() }
            )
            .addTo(disposables)

        val detailsObjectChain: InitialValueObservable<TextViewAfterTextChangeEvent> = RxTextView.afterTextChangeEvents(detailsField)
        // Blank details text is filtered out, so clearing the field does not bring back the
        // details error.
        detailsObjectChain
            .skipInitialValue()
            .filter { textViewAfterTextChangeEvent -> textViewAfterTextChangeEvent.editable()?.isBlank() == false }
            .subscribeBy(
                onError = {},
                onNext = { validateDetails() }
            )
            .addTo(disposables)

        // combineLatest uses the observables without skipInitialValue, so it emits once on
        // subscription and again on every edit. Each emission checks the whole form quietly, with
        // showError false.
        val observable = Observable.combineLatest(
            nameObjectChain,
            emailObjectChain,
            issueObjectChain,
            detailsObjectChain,
            Function4<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, Boolean> { _, _, _, _ ->
                validateFields(false)
            })

        observable.subscribeBy(
            onError = {},
            onNext = { sendButton.alpha = if (it) { 1F } else { 0.6F } })
            .addTo(disposables)
    }

    override fun onSaveInstanceState(outState: Bundle) {

        super.onSaveInstanceState(outState)

        outState.putString(KEY_NAME, nameField.text.toString())
        outState.putString(KEY_EMAIL, emailField.text.toString())
        outState.putString(KEY_ISSUE, issueField.text.toString())
        // The tag exists only after an issue was picked, which is why restore checks containsKey
        // before reading it.
        issueField?.tag?.let { tag ->
            outState.putString(KEY_ISSUE_VALUE, tag.toString())
        }
        outState.putString(KEY_DETAILS, detailsField.text.toString())
    }

    override fun onPause() {
        super.onPause()
        // clear() rather than dispose(), so the same container accepts new subscriptions when
        // onResume runs again.
        disposables.clear()
    }

    private fun showIssueListDialog() {

        // A pick stores the value in the tag before setting the text. The text-change listener's
        // validateIssue therefore already sees a matching tag, and focus then moves to details.
        AlertDialog.Builder(this, R.style.ThemedDialog)
            .setTitle(getString(R.string.settings_contact_support_issue_field_initial_placeholder))
            .setItems(issues) { _, which ->
                issueField.tag = issueValues[which]
                issueField.setText(issues[which])
                issueLayout.hint = getString(R.string.settings_contact_support_issue_field_placeholder)
                detailsField.requestFocus()
            }
            .setOnCancelListener {

                // On cancel, validateIssue shows its error if nothing valid was chosen, and only
                // then is the hint switched to the placeholder.
                if (!validateIssue())
                    issueLayout.hint = getString(R.string.settings_contact_support_issue_field_placeholder)
            }
            .show()
    }

    private fun sendRequest() {

        // The request is sent under an anonymous identity built from the typed email and name.
        val identity = AnonymousIdentity.Builder()
            .withEmailIdentifier(emailField.text.toString())
            .withNameIdentifier(nameField.text.toString())
            .build()

        Zendesk.INSTANCE.setIdentity(identity)

        val provider = Support.INSTANCE.provider()?.requestProvider()
        val request = CreateRequest()

        // The subject is formatted from a string resource with the platform, app version and name,
        // and gets a [TEST] prefix when the QA server is in use.
        val testTag = if (VHXApplication.isUsingQaServer()) "[TEST] " else ""
        request.subject = testTag + String.format(
                getString(R.string.settings_contact_support_subject_text),
                PLATFORM_NAME,
                "5.604.1",
                nameField.text.toString()
        )
        request.description = detailsField.text.trim().toString()

        // When the site_title string is empty, ifEmpty yields null and the elvis falls back to
        // Branded.name.
        val branding = getString(R.string.site_title).ifEmpty { null } ?: Branded.name

        // Custom fields are keyed by numeric field ids. The first carries the picked issue value
        // from the tag; the others carry branding, site id, login state, app version, device maker
        // and model, and OS release. The maker is capitalized: maker "acme" with model "X1" gives
        // "Acme X1".
        request.customFields = listOf(

            CustomField(360016862014, issueField?.tag?.toString()),
            CustomField(360016861634, branding),
            CustomField(360018110293, Branded.siteId),
            CustomField(360017104353, "customer_android_app"),
            CustomField(360019303873, VHXApplication.preferences.isLoggedIn),
            CustomField(360021407693, "5.604.1"),
            CustomField(360021407994, "${Build.MANUFACTURER.capitalize()} ${Build.MODEL}"),
            CustomField(360021408014, "Android ${Build.VERSION.RELEASE}")
        )

        // One tag per site, e.g. siteId 42 gives site_42.
        request.tags = listOf("site_${Branded.siteId}")

        if (provider != null) {
            // The callback finishes the activity and shows a confirmation toast on success; on
            // error it hides the progress layer and shows an error toast, leaving the form as it
            // was for another try.
            provider.createRequest(request, object : ZendeskCallback<Request>() {

                override fun onSuccess(result: Request?) {

                    finish()
                    Toast.makeText(
                        this@ContactSupportActivity,
                        R.string.settings_contact_support_request_sent_text,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                override fun onError(error: ErrorResponse?) {

                    progressLayout.visibility = View.GONE

                    Toast.makeText(
                        this@ContactSupportActivity,
                        R.string.item_details_generic_title_error,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            })

            // The progress layer is shown right after createRequest is issued; the callback
            // arrives later and either finishes the activity or hides the layer.
            progressLayout.visibility = View.VISIBLE
        }
    }

    @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
    private fun validateName(showError: Boolean = true): Boolean {
        return validateField(
            layout = nameLayout,
            predicate = { nameField?.text.isNullOrBlank().not() },
            showError = showError,
            errorRes = R.string.settings_contact_support_name_field_error
        )
    }

    @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
    private fun validateEmail(showError: Boolean = true): Boolean {
        return validateField(
            layout = emailLayout,
            predicate = { Patterns.EMAIL_ADDRESS.matcher(it).matches() },
            showError = showError,
            errorRes = R.string.general_invalid_email_error
        )
    }

    @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
    private fun validateIssue(showError: Boolean = true): Boolean {
        return validateField(
            layout = issueLayout,
            predicate = { text -> issues.contains(text) && issueValues.contains(issueField?.tag) },
            showError = showError,
            errorRes = R.string.settings_contact_support_issue_field_initial_placeholder,
            showKeyBoard = false
        )
    }

    /**
     * Shared validator for TextInputLayout fields: applies the predicate to the layout's EditText
     * text and, only when showError is true, sets or clears the layout's error and may move focus.
     */
    private fun validateField(
        layout: TextInputLayout,
        predicate: (String) -> Boolean,
        showError: Boolean,
        errorRes: Int,
        showKeyBoard: Boolean = true
    ): Boolean {

        val isValid = predicate(layout.editText?.text.toString())

        if (showError) {

            val errorMsg = if (!isValid) {

                // Focus and the soft keyboard move to a failing field only if it is not already
                // focused and showKeyBoard allows it.
                if (layout.editText?.hasFocus() == false && showKeyBoard) {
                    layout.editText?.requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }

                getString(errorRes)
            } else {
                null
            }

            // A null error clears a message left from an earlier failure once the field becomes
            // valid.
            layout.error = errorMsg
        }

        return isValid
    }

    @Suppress("CanBeParameter")
    private fun validateDetails(showError: Boolean = true): Boolean {

        val isValid = detailsField.text.length >= DETAILS_MIN_LENGTH

        if (showError) {

            if (!isValid) {

                val color = ContextCompat.getColor(this, R.color.error_color)

                detailsLabel.setTextColor(color)
                detailsLabel.text = getString(R.string.settings_contact_support_details_field_error)

                if (!detailsField.hasFocus()) {
                    detailsField.requestFocus()

                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                }
            } else {

                val color = ThemeManager.getAttributeColor(this, R.attr.secondaryTextColor)
                detailsLabel.setTextColor(color)
                detailsLabel.text = getString(R.string.settings_contact_support_details_field_text)
            }
        }

        return isValid
    }

    @Suppress("CanBeParameter")
    private fun validateFields(showError: Boolean = true): Boolean {

        return validateName(showError) &&
                validateEmail(showError) &&
                validateIssue(showError) &&
                validateDetails(showError)
    }
}
