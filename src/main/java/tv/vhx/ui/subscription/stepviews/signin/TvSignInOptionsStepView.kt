package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.AbstractStepView

/**
 * TV sign-in: a side menu offers the activation code, shown beside it, or email and password.
 * Choosing the code lets the step hide the side menu; back shows it again.
 */
class TvSignInOptionsStepView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    enum class SignInMode { ActivationCode, Password }

    var onSelectedMode: ((SignInMode) -> Unit)? = null

    private var sideMenu: View? = null
    private var codeTextView: TextView? = null

    var sideMenuVisible: Boolean
        get() = sideMenu?.visibility == View.VISIBLE
        set(value) {
            sideMenu?.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun createContentView(container: ViewGroup) {
        inflate(context, R.layout.tv_subscription_sign_in_options, container)

        sideMenu = findViewById(R.id.sign_in_options_menu)
        codeTextView = findViewById(R.id.sign_in_options_code)
        findViewById<View>(R.id.sign_in_options_code_button).setOnClickListener {
            onSelectedMode?.invoke(SignInMode.ActivationCode)
        }
        findViewById<View>(R.id.sign_in_options_password_button).setOnClickListener {
            onSelectedMode?.invoke(SignInMode.Password)
        }

        setTitle(R.string.tv_sign_in_options_title_text)
        setDescription(R.string.tv_sign_in_options_description_text)
    }

    /**
     * Shows the activation code large, or with isCode false a message (such as an error) in its
     * place.
     */
    fun updateActivationCode(text: String, isCode: Boolean = true) {
        codeTextView?.apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(if (isCode) R.dimen.text_large else R.dimen.text_medium))
        }
    }
}
