package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.ui.subscription.utils.isValidEmail

/**
 * Email entry of the sign-in flow. Continue is enabled while the email is valid; it stores the email
 * as the subscription email and hands it to onDoneWithEmail.
 */
class SignInStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    var onDoneWithEmail: ((String) -> Unit)? = null
    var continueButton: View? = null
    private var emailField: LineEditText? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_sign_in_layout, container)
        setTitle(R.string.subscription_sign_in_title_text)
        setDescription(R.string.subscription_phone_sign_in_description_text)

        continueButton = findViewById(R.id.sign_in_email_continue)
        continueButton?.setOnClickListener { onContinue() }

        emailField = findViewById(R.id.sign_in_email_field)
        emailField?.let { field ->
            // The stored email is filled in before the validator is set, so it shows no error.
            field.text = VHXApplication.preferences.subscriptionEmail
            stepRootView?.dismissKeyboardOnTouchFor(listOf(field.editText))
            field.setTextValidator { isValidEmail(it) }
            field.setOnTextChangedAction { continueButton?.isEnabled = isValidEmail(it) }
            field.setOnEditingDoneAction { _, _ -> onContinue() }
        }
        continueButton?.isEnabled = isValidEmail(emailField?.text)
    }

    private fun onContinue() {
        val email = emailField?.text
        if (email != null && emailField?.validate() == true) {
            VHXApplication.preferences.subscriptionEmail = email
            onDoneWithEmail?.invoke(email)
        }
    }
}
