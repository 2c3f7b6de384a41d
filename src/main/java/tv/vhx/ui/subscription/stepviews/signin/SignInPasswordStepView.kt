/*
 * Shows the password sign-in step and turns button taps into Option values passed to
 * onOptionSelected. createContentView wires the forgot-password, continue and magic-link buttons,
 * each with a one-second tap lockout. It then sets up the password field, whose validator and
 * text-change action keep continue enabled only while Password.isValidPassword accepts the text. A
 * checkbox fades a plain-text copy of the password in or out. The continue path validates the
 * field before emitting SignInWithPassword, so an invalid password shows errors instead.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class SignInPasswordStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    /**
     * SignInWithMagicLink and ForgotPassword carry no data, yet they are classes, so each tap
     * creates a new instance.
     */
    sealed class Option {
        class SignInWithPassword(val password: String) : Option()
        class SignInWithMagicLink : Option()
        class ForgotPassword : Option()
    }

    var passwordField: LineEditText? = null
    var showPasswordCheckbox: CheckBox? = null
    var passwordTextView: TextView? = null
    var continueButton: View? = null
    var forgotPasswordButton: TextView? = null
    private var magicLinkButton: View? = null
    var onOptionSelected: ((Option) -> Unit)? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)

        forgotPasswordButton = findViewById(R.id.sign_in_forgot_password_button)
        forgotPasswordButton?.let { view ->
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            view.setOnClickListener {
                // Ignore repeated taps until the delay has passed
                view.isEnabled = false
                view.postDelayed({ view.isEnabled = true }, delayMillis)
                onButtonPressed(view)
            }
        }

        continueButton = findViewById(R.id.sign_in_password_continue)
        continueButton?.let { button ->
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            button.setOnClickListener {
                // Blocks repeated taps for one second. A text change can re-enable the button
                // sooner through updateContinueButtonState.
                button.isEnabled = false
                button.postDelayed({ button.isEnabled = true }, delayMillis)
                onButtonPressed(button)
            }
        }

        magicLinkButton = findViewById(R.id.sign_in_password_magic_link_button)
        magicLinkButton?.let { view ->
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            view.setOnClickListener {
                view.isEnabled = false
                view.postDelayed({ view.isEnabled = true }, delayMillis)
                onButtonPressed(view)
            }
        }

        passwordField = findViewById(R.id.sign_in_password_field)
        passwordField?.let { field ->
            stepRootView?.let { view ->
                view.dismissKeyboardOnTouchFor(listOf(field.editText))
            }
            // Errors are not shown while typing; validation runs only when editing is done or
            // continue is pressed.
            field.setValidateWhileEditing(false)
            // The validator also refreshes the continue button, so every validate() call updates
            // its enabled state.
            field.setTextValidator {
                updateContinueButtonState()
                Password.isValidPassword(it)
            }
            field.setOnTextChangedAction {
                updateContinueButtonState()
                // Mirrors the typed text into the plain-text view that the checkbox fades in.
                passwordTextView?.text = it
            }
            // The keyboard's done action counts as a continue tap when the password is valid.
            // Otherwise validate() shows the errors.
            field.setOnEditingDoneAction { _, _ ->
                if (Password.isValidPassword(field.text)) {
                    onButtonPressed(continueButton)
                } else {
                    field.validate() // Show any error messages
                }
            }
        }

        passwordTextView = findViewById(R.id.sign_in_password_textview)

        showPasswordCheckbox = findViewById(R.id.sign_in_show_password_checkbox)
        showPasswordCheckbox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                passwordTextView?.fadeIn()
            } else {
                passwordTextView?.fadeOut()
            }
        }
        // Resets the checkbox to unchecked; Android calls the listener only if this changes the
        // value.
        showPasswordCheckbox?.isChecked = false

        setTitle(R.string.subscription_sign_in_title_text)

        // Sets the initial enabled state of continue from whatever text the field already holds.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        // A missing field passes null to isValidPassword, and its result decides the state.
        continueButton?.isEnabled = Password.isValidPassword(passwordField?.text)
    }

    private fun onButtonPressed(target: View?) {
        // Views are compared by equality, so a null target matches here when continueButton was
        // not found.
        if (target == continueButton) {
            val password = passwordField?.text
            // validate() runs the validator, which also refreshes continue. When it fails or the
            // text is null, the else branch validates again so the field shows its errors.
            if (password != null && passwordField?.validate() == true) {
                onOptionSelected?.invoke(Option.SignInWithPassword(password))
            } else {
                passwordField?.validate()
            }
        } else if (target == magicLinkButton) {
            onOptionSelected?.invoke(Option.SignInWithMagicLink())
        } else if (target == forgotPasswordButton) {
            onOptionSelected?.invoke(Option.ForgotPassword())
        }
    }
}
