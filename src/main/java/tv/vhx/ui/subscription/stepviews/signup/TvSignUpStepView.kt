/*
 * A TV sign-up step collects an email and password, then asks for marketing consent and passes the
 * result to the onSelectedOption callback. The integer mode selects one of three layouts: fields,
 * marketing options or email recognized. The two action views act as text inputs in fields mode
 * and as two choice buttons in the other modes. A click on continue saves the email to preferences
 * and, after the keyboard delay, switches to the marketing options, where either choice sends a
 * CreateAccount option. Since the views are lateinit, createContentView must run before any setup
 * method, onBackPressed or the email and password getters.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.hideKeyboard
import tv.vhx.util.Branded

class TvSignUpStepView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    /**
     * Set by setupForSubscriptions; when non-null, the fields-mode description shows its price and
     * plan name instead of the generic text.
     */
    var subscription: Subscription? = null
    /**
     * Invoked with ?.invoke, so while it is null the sign-in and create-account choices are
     * silently dropped.
     */
    var onSelectedOption: ((SignUpStepView.Option) -> Unit)? = null

    /**
     * Holds the combineLatest subscription that enables continue; it is disposed in
     * onDetachedFromWindow.
     */
    private var disposable: Disposable? = null
    /**
     * Holds one of the companion mode constants; onBackPressed and setupForSubscriptions branch on
     * it.
     */
    private var mode = EMAIL_PASSWORD_FIELDS

    // region Views
    private lateinit var emailActionView: TvIasActionView
    private lateinit var passwordActionView: TvIasActionView
    private lateinit var continueActionView: TvIasActionView
    private lateinit var textViewTermsAndPrivacy: TextView
    // endregion

    // region Public Methods
    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.tv_subscription_new_account, container)

        emailActionView = findViewById(R.id.new_account_email_field)
        passwordActionView = findViewById(R.id.new_account_password_field)
        continueActionView = findViewById(R.id.new_account_continue_button)

        // Initialize fields ---
        emailActionView.findViewById<AppCompatEditText>(R.id.input).apply {
            // Pre-fills the email saved by the last continue click.
            setText(VHXApplication.preferences.subscriptionEmail)
            filters = arrayOf(TvIasActionView.InputFilters.SPACE)
            setOnEditorActionListener(EmailEditorActionListener(this@apply, this@TvSignUpStepView))
        }

        passwordActionView.findViewById<AppCompatEditText>(R.id.input).apply {
            setOnEditorActionListener(PasswordEditorActionListener(this@apply, this@TvSignUpStepView))
        }
        // ------

        textViewTermsAndPrivacy = findViewById(R.id.new_account_tos_text)

        // Continue starts disabled and unfocusable; only the combiner's emissions change that.
        continueActionView.apply {
            isEnabled = false
            isFocusable = false
        }

        // Disable continue button if email and password fields are not valid
        disposable = Observable.combineLatest(
                RxTextView.textChangeEvents(emailActionView.findViewById<AppCompatEditText>(R.id.input)),
                RxTextView.textChangeEvents(passwordActionView.findViewById<AppCompatEditText>(R.id.input)),
                CanContinueCombiner
        ).subscribeBy(
                onError = CanContinueErrorHandler,
                onNext = { canContinue ->
                    continueActionView.apply {
                        // Focusability follows enabled, so D-pad navigation cannot land on a
                        // disabled continue button.
                        isEnabled = canContinue
                        isFocusable = canContinue
                    }
                }
        )

        // getDimension returns the 16dp margin converted to pixels, which is passed to the focus
        // listener.
        val verticalLineWidth = resources.getDimension(R.dimen.margin_16dp)
        continueActionView.onFocusChangeListener = ContinueFocusChangeListener(this, verticalLineWidth)

        continueActionView.setOnClickListener {
            // The saved email is later shown as the description by setupEmailRecognizedView and
            // pre-fills the field next time.
            VHXApplication.preferences.subscriptionEmail = emailActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()
            AnalyticsClient.sendEvent(AnalyticsClient.Event.COMMUNICATIONS_CONFIRMATION_VIEW)

            // The mode switch runs only after the keyboard dismiss delay.
            updateActionButtons {
                setupMarketingOptionsView()
            }
        }

        // Starts in fields mode, which sets title, description and field visibility.
        setupEmailPasswordFieldsView()
        textViewTermsAndPrivacy.text = getSpannableTermsAndPrivacyString()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposing stops text-change emissions from reaching the continue button once the view
        // leaves the window.
        disposable?.dispose()
    }
    // endregion

    // region Methods
    /**
     * Keeps the monthly plan (else the first) to describe its price and plan in the fields mode.
     */
    fun setupForSubscriptions(subscriptions: List<Subscription>) {
        // For example, a list holding [yearly, monthly] picks monthly, [yearly] picks yearly, and
        // an empty list gives null, which selects the generic description.
        subscription = subscriptions.firstOrNull { it.id == Branded.monthlySubscriptionId } ?: subscriptions.firstOrNull()
        // Refreshes only when fields mode is showing, so the title of the marketing or recognized
        // mode is not overwritten.
        if (mode == EMAIL_PASSWORD_FIELDS) setupEmailPasswordFieldsView()
    }

    /**
     * Swaps the modes: hides the keyboard, waits for it to go, runs block and fades the content in.
     */
    private fun updateActionButtons(block: () -> Unit) {
        // The block runs 150 ms later on the UI thread; FadeInRunnable is then posted as a
        // separate message after the block has finished.
        hideKeyboard()
        postDelayed({
            block()
            post(FadeInRunnable(this))
        }, KEYBOARD_DISMISS_DELAY)
    }

    fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS

        setTitle(R.string.subscription_sign_up_title_tv_text)

        // A plan whose id is neither monthly nor yearly gets an empty plan title in the formatted
        // text.
        val description = if (subscription != null) {
            val planTitle = when (subscription!!.id) {
                Branded.monthlySubscriptionId -> context.getString(R.string.subscription_plans_option_monthly_tv_text).toLowerCase()
                Branded.yearlySubscriptionId -> context.getString(R.string.subscription_plans_option_yearly_tv_text).toLowerCase()
                else -> ""
            }
            // The resource is formatted with price first, then plan title, so its placeholders
            // must take them in that order.
            String.format(context.getString(R.string.subscription_sign_up_description_tv_text), subscription!!.price, planTitle)
        } else {
            context.getString(R.string.subscription_sign_up_description_text)
        }

        setDescription(description)

        // Displaying email and password fields (hiding marketing actions)
        continueActionView.visibility = View.VISIBLE
        textViewTermsAndPrivacy.visibility = View.VISIBLE
        // requestFocus has no effect while continue is unfocusable, which holds until the combiner
        // reports valid input.
        continueActionView.requestFocus()
        emailActionView.setEditable(true)
        passwordActionView.apply {
            setEditable(true)
            // INVISIBLE rather than GONE keeps the password row's space in the layout.
            visibility = if (Branded.hasPassword) View.VISIBLE else View.INVISIBLE
        }
    }

    internal fun setupMarketingOptionsView() {
        mode = MARKETING_OPTIONS

        setTitle(R.string.subscription_sign_up_gdpr_title_tv_text)
        setDescription(context.getString(R.string.subscription_sign_up_gdpr_notice_text, Branded.name))

        // Hiding the email and password fields (displaying marketing actions)
        textViewTermsAndPrivacy.visibility = View.INVISIBLE
        passwordActionView.apply {
            setEditable(false)
            // Made visible even when hasPassword hid it, because here it serves as the disagree
            // button.
            visibility = View.VISIBLE
        }
        emailActionView.setEditable(false)
        // With continue hidden, the only actions left are the two choice buttons.
        continueActionView.visibility = View.INVISIBLE

        emailActionView.apply {
            setEditable(false)
            setTitle(context.getString(R.string.subscription_sign_up_gdpr_agree_button))
            setOnClickListener {
                onMarketingOptionSelected(marketingOptIn = true)
            }
        }

        passwordActionView.apply {
            setEditable(false)
            setTitle(context.getString(R.string.subscription_sign_up_gdpr_disagree_button))
            setOnClickListener {
                onMarketingOptionSelected(marketingOptIn = false)
                // The opt-out event is sent after the callback, and only for the disagree choice.
                AnalyticsClient.sendEvent(AnalyticsClient.Event.COMMUNICATIONS_CONFIRMATION_OPT_OUT)
            }
        }

        emailActionView.requestFocus()
    }

    private fun onMarketingOptionSelected(marketingOptIn: Boolean) {
        // Builds the user from the current field text through the email and password getters, with
        // no first name.
        onSelectedOption?.invoke(SignUpStepView.Option.CreateAccount(SubscriptionUser(
                firstName = null,
                email = email,
                password = password,
                marketingOptIn = marketingOptIn
        )))
    }

    fun setupEmailRecognizedView() {
        mode = EMAIL_RECOGNIZED

        setTitle(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
        // Shows the email saved by the last continue click.
        setDescription(VHXApplication.preferences.subscriptionEmail)

        // Hiding the email and password fields (displaying actions)
        textViewTermsAndPrivacy.visibility = View.INVISIBLE
        passwordActionView.apply {
            setEditable(false)
            visibility = View.VISIBLE
        }
        emailActionView.setEditable(false)
        continueActionView.visibility = View.INVISIBLE

        emailActionView.apply {
            setEditable(false)
            setTitle(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_log_in_tv_button))
            setOnClickListener {
                onSelectedOption?.invoke(SignUpStepView.Option.SignIn)
            }
        }

        passwordActionView.apply {
            setEditable(false)
            setTitle(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button))
            setOnClickListener {
                // Clears the saved email and both inputs, then returns to fields mode. The cleared
                // text re-triggers the combiner.
                VHXApplication.preferences.subscriptionEmail = null
                emailActionView.findViewById<AppCompatEditText>(R.id.input).text?.clear()
                passwordActionView.findViewById<AppCompatEditText>(R.id.input).text?.clear()
                // The Boolean result is ignored here; in this mode it is always true.
                onBackPressed()
            }
        }
    }

    /**
     * Nests terms of service, cookie policy and privacy policy into the all-terms text, then nests
     * that into the notice. indexOf then finds the first occurrence of each phrase, which is
     * coloured white and made bold.
     */
    private fun getSpannableTermsAndPrivacyString(): SpannableString {
        val termsAndPrivacyFull = context.getString(R.string.subscription_terms_and_privacy_notice_text)
        val cookiePolicy = context.getString(R.string.general_cookie_policy_text)
        val termsOfService = context.getString(R.string.general_terms_of_service_text)
        val privacyPolicy = context.getString(R.string.general_privacy_policy_text)
        val allTermsFull = context.getString(R.string.subscription_all_terms_text)
        val allTerms = String.format(allTermsFull, termsOfService, cookiePolicy, privacyPolicy)
        val stringToSpan = String.format(termsAndPrivacyFull, allTerms)
        val spannable = SpannableString(stringToSpan)

        val spanColor = VHXApplication.getColor(R.color.white)

        val termsOfServiceStartIndex = stringToSpan.indexOf(termsOfService)
        spannable.setSpan(ForegroundColorSpan(spanColor), termsOfServiceStartIndex, termsOfServiceStartIndex + termsOfService.length, 0)
        spannable.setSpan(StyleSpan(Typeface.BOLD), termsOfServiceStartIndex, termsOfServiceStartIndex + termsOfService.length, 0)

        val cookiePolicyStartIndex = stringToSpan.indexOf(cookiePolicy)
        spannable.setSpan(ForegroundColorSpan(spanColor), cookiePolicyStartIndex, cookiePolicyStartIndex + cookiePolicy.length, 0)
        spannable.setSpan(StyleSpan(Typeface.BOLD), cookiePolicyStartIndex, cookiePolicyStartIndex + cookiePolicy.length, 0)

        val privacyPolicyStartIndex = stringToSpan.indexOf(privacyPolicy)
        spannable.setSpan(ForegroundColorSpan(spanColor), privacyPolicyStartIndex, privacyPolicyStartIndex + privacyPolicy.length, 0)
        spannable.setSpan(StyleSpan(Typeface.BOLD), privacyPolicyStartIndex, privacyPolicyStartIndex + privacyPolicy.length, 0)

        return spannable
    }
    // endregion

    // region Back key pressed
    fun onBackPressed(): Boolean {
        // Returns true after scheduling the return to fields mode from marketing or recognized
        // mode; in fields mode it returns false so the caller handles back.
        var consumed = true
        if (mode == MARKETING_OPTIONS || mode == EMAIL_RECOGNIZED) {
            updateActionButtons {
                setupEmailPasswordFieldsView()
                // Focus is requested again inside the delayed block, after the fields layout has
                // been restored.
                continueActionView.requestFocus()
            }
        } else {
            consumed = false
        }
        return consumed
    }
    // endregion

    // region Helpers
    val email: String
        get() = emailActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()

    /**
     * Both getters read the live input text, so they return an empty string when a field is empty.
     */
    val password: String
        get() = passwordActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()
    // endregion

    companion object {
        // mode
        const val EMAIL_PASSWORD_FIELDS = 0
        // Mode values stored in mode; only equality checks are made on them.
        const val MARKETING_OPTIONS = 1
        const val EMAIL_RECOGNIZED = 2

        // delays
        const val KEYBOARD_DISMISS_DELAY = 150L
    }

}
