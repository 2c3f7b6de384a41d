/*
 * Phone sign-up form. It validates the email and, for brands with passwords, the password, and
 * turns each user choice into an Option passed to onSelectedOption. The continue button's enabled
 * state follows canContinue on every text change. A press validates both fields to show their
 * errors before the SubscriptionUser is created. The entered email is saved to preferences and
 * filled in again next time.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.ui.subscription.utils.isValidEmail
import tv.vhx.util.Branded

/**
 * Account creation on phones: email and password (when the brand has passwords), with links to the
 * terms, support, restore and sign-in.
 */
class SignUpStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    /**
     * Everything the view can ask its host for; only CreateAccount carries data, the new user.
     */
    sealed class Option {
        class CreateAccount(val user: SubscriptionUser) : Option() {
            val email get() = user.email
            val password get() = user.password
        }
        object SignIn : Option()
        object ShowTermsAndPrivacy : Option()
        object Contact : Option()
        object Restore : Option()
    }

    var onSelectedOption: ((Option) -> Unit)? = null
    private var emailField: LineEditText? = null
    private var passwordField: LineEditText? = null
    private var continueButton: View? = null

    /**
     * Example: a brand without passwords and a valid email gives true, whatever the password field
     * holds.
     */
    private val canContinue: Boolean
        get() = isValidEmail(emailField?.text) && (!Branded.hasPassword || Password.isValidPassword(passwordField?.text))

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_sign_up_layout, container)
        setTitle(R.string.subscription_phone_sign_up_title_text)
        setDescription(context.getString(R.string.subscription_phone_sign_up_description_text, Branded.name))

        continueButton = findViewById(R.id.sign_up_continue_button)
        emailField = findViewById(R.id.sign_up_email_field)
        passwordField = findViewById(R.id.sign_up_password_field)
        // Brands without passwords hide the field, and both canContinue and the press then ignore
        // it.
        passwordField?.visibility = if (Branded.hasPassword) View.VISIBLE else View.GONE

        // Filled before the validators and change actions are set, so the refill shows no error
        // and the enabled state is set once below instead.
        emailField?.text = VHXApplication.preferences.subscriptionEmail
        emailField?.setTextValidator { isValidEmail(it) }
        passwordField?.setTextValidator { Password.isValidPassword(it) }
        listOfNotNull(emailField, passwordField).forEach { it.setOnTextChangedAction { continueButton?.isEnabled = canContinue } }
        stepRootView?.dismissKeyboardOnTouchFor(listOfNotNull(emailField?.editText, passwordField?.editText))
        continueButton?.isEnabled = canContinue

        continueButton?.setOnClickListener {
            // Both fields are validated, so each shows its own error.
            val validEmail = emailField?.validate() == true
            val validPassword = !Branded.hasPassword || passwordField?.validate() == true
            if (validEmail && validPassword) {
                val email = emailField?.text ?: ""
                VHXApplication.preferences.subscriptionEmail = email
                // Null password when the brand has none, so SubscriptionUser carries only the
                // email.
                val password = if (Branded.hasPassword) passwordField?.text else null
                onSelectedOption?.invoke(Option.CreateAccount(SubscriptionUser(email = email, password = password)))
            }
        }

        // Each link button maps straight to its option with no validation.
        mapOf(R.id.sign_up_terms_button to Option.ShowTermsAndPrivacy, R.id.sign_up_contact_button to Option.Contact,
            R.id.sign_up_restore_button to Option.Restore, R.id.sign_up_sign_in_button to Option.SignIn
        ).forEach { (id, option) ->
            findViewById<View>(id)?.setOnClickListener { onSelectedOption?.invoke(option) }
        }
        // The restore button keeps its listener but is hidden for brands without restore.
        findViewById<View>(R.id.sign_up_restore_button)?.visibility = if (Branded.hasRestoreButton) View.VISIBLE else View.GONE
    }
}
