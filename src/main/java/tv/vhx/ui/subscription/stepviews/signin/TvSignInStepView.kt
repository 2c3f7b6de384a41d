/*
 * Builds the TV email and password form from TvIasActionView rows and reports presses through its
 * two callbacks, leaving the next move to the owning step.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView

/**
 * TV sign-in with email and password. Continue reports both; the last row goes back to the
 * activation code.
 */
class TvSignInStepView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    var onContinueButtonPressed: ((email: String, password: String) -> Unit)? = null
    var onSignInWithActivationLinkPressed: (() -> Unit)? = null
    /** Set by the step that shows this view. */
    var subscriptionManager: SubscriptionManager? = null

    override fun createContentView(container: ViewGroup) {
        inflate(context, R.layout.tv_subscription_sign_in, container)

        // Both rows switch to edit mode here, so they show their inputs instead of titles from the
        // start.
        val email = findViewById<TvIasActionView>(R.id.sign_in_email_field).input()
        val password = findViewById<TvIasActionView>(R.id.sign_in_password_field).input()
        // Assigning the array replaces any filters the layout set, leaving only the space filter.
        email.filters = arrayOf(TvIasActionView.InputFilters.SPACE)

        findViewById<View>(R.id.sign_in_continue_button).setOnClickListener {
            // Fields are read at press time, so the callback gets what is typed then.
            onContinueButtonPressed?.invoke(email.text.toString(), password.text.toString())
        }
        findViewById<View>(R.id.sign_in_activation_code_button).setOnClickListener {
            onSignInWithActivationLinkPressed?.invoke()
        }

        setTitle(R.string.tv_sign_in_title_text)
        setDescription(R.string.tv_sign_in_description_text)
    }

    /**
     * findViewById here resolves on the receiver row, so it finds that row's own input;
     * setEditable runs first to show it and move focus and clicks off the row.
     */
    private fun TvIasActionView.input(): AppCompatEditText {
        setEditable(true)
        return findViewById(R.id.input)
    }
}
