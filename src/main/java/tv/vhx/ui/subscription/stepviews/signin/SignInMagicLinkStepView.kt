/*
 * Shows the magic-link sign-in step, where the description names targetEmail and two buttons
 * report RESEND_EMAIL or OPEN_EMAIL_APP through onSelectedOption. createContentView inflates the
 * layout and gives each button a one-second tap lockout. It hides the open-email button when no
 * activity handles the email-app intent. Setting state to WAITING_EMAIL re-enables the resend
 * button and restores its label, while SENDING_EMAIL changes nothing here. The loading indicator
 * is hidden two seconds after a hide is requested.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.IconDescriptionButton

class SignInMagicLinkStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    enum class Option {
        RESEND_EMAIL,
        OPEN_EMAIL_APP,
    }

    enum class State {
        WAITING_EMAIL,
        SENDING_EMAIL,
    }

    var targetEmail: String? = null
        set(value) {
            field = value
            // Each assignment rebuilds the description, passing the value, even null, into the
            // format string.
            description = context.getString(R.string.subscription_sign_in_magic_link_description_text, value)
        }

    var state: State = State.WAITING_EMAIL
        set(value) {
            field = value
            // Only WAITING_EMAIL touches the button. The null-safe calls make this a no-op until
            // createContentView has found the button.
            if (field == State.WAITING_EMAIL) {
                resendEmailButton?.isEnabled = true
                resendEmailButton?.title = context.getString(R.string.subscription_sign_in_magic_link_resend_email_button)
            }
        }

    var resendEmailButton: IconDescriptionButton? = null
    var openEmailAppButton: IconDescriptionButton? = null
    var onSelectedOption: ((Option) -> Unit)? = null

    init {
        // Sets the inherited loadingDelay to zero for this step.
        loadingDelay = 0L
    }

    public override fun createContentView(container: ViewGroup) {
        title = context.getString(R.string.subscription_sign_in_magic_link_title_text)
        View.inflate(context, R.layout.subscription_magic_link_layout, container)

        resendEmailButton = findViewById(R.id.magic_link_resend_email_button)
        resendEmailButton?.let { view ->
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            view.setOnClickListener {
                // Ignore repeated taps until the delay has passed
                view.isEnabled = false
                view.postDelayed({ view.isEnabled = true }, delayMillis)
                onButtonPressed(view)
            }
        }

        openEmailAppButton = findViewById(R.id.magic_link_open_email_button)
        openEmailAppButton?.let { button ->
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_APP_EMAIL)
            }
            // Asks the package manager for an activity in the email-app category. If there is
            // none, the button is hidden and never gets a click listener.
            if (intent.resolveActivity(context.packageManager) == null) {
                button.visibility = View.GONE
            } else {
                val delayMillis = TimeUnit.SECONDS.toMillis(1)
                button.setOnClickListener {
                    // Ignore repeated taps until the delay has passed
                    button.isEnabled = false
                    button.postDelayed({ button.isEnabled = true }, delayMillis)
                    onButtonPressed(button)
                }
            }
        }
        // Runs the state setter so the resend button starts enabled with its default label.
        state = State.WAITING_EMAIL
    }

    override fun hideLoading() {
        postDelayed({
            // Keeps the loading indicator visible for two more seconds after a hide is requested.
            super.hideLoading()
        }, 2000L)
    }

    private fun onButtonPressed(button: View) {
        // Only the two buttons call this, so any view that is not the resend button is treated as
        // the open-email button.
        val option = when (button) {
            resendEmailButton -> Option.RESEND_EMAIL
            else -> Option.OPEN_EMAIL_APP
        }
        onSelectedOption?.invoke(option)
    }
}
