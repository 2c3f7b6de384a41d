/*
 * Builds the opening subscription step, which offers sign-up, browse, sign-in and restore and
 * reports the pick as an Option through onSelectedOption. createContentView inflates the TV or
 * mobile layout, pins the step to the bottom and sets the themed logo. It then stores the buttons
 * in fields and sets their listeners, focus order, texts and visibility from Branded flags.
 * updateSubscribeButton, setupForSubscriptions and isBrowseOptionVisible work only through those
 * stored fields, so they have an effect only after createContentView has found the views.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.WebViewActivity
import tv.vhx.util.ui.theme.ThemeManager
import java.util.concurrent.TimeUnit

class StartStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr)
{
    /**
     * The four choices; onButtonPressed maps any id it does not list to SIGN_IN.
     */
    enum class Option { SIGN_UP, BROWSE, SIGN_IN, RESTORE }

    private val layoutResourceId: Int get() = when(Device.type) {
        Device.Type.TV -> TV_LAYOUT
        else -> MOBILE_LAYOUT
    }

    private var contactButton: TextView? = null
    private var termsTextView: TextView? = null
    private var signUpButton: View? = null
    private var browseButton: View? = null
    private var signInButton: View? = null
    private var restoreButton: View? = null

    var onSelectedOption: ((Option) -> Unit)? = null

    override fun createContentView(container: ViewGroup)
    {
        inflate(context, layoutResourceId, container)

        (stepRootView?.layoutParams as? RelativeLayout.LayoutParams)
            ?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

        // The bottom rule above applies only when the step root has RelativeLayout params; the
        // content container then wraps its content's height.
        contentContainerView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // The logo drawable is resolved through the current theme's floatingLogo attribute.
        val attributeRes = ThemeManager.getAttributeDrawable(context, R.attr.floatingLogo)
        val logo = ContextCompat.getDrawable(context, attributeRes)
        setLogoDrawable(logo)

        this.signUpButton = findViewById(R.id.start_sign_up_button)
        // The !! cannot throw here, because the safe call only runs when the field is non-null.
        this.signUpButton?.setOnClickListener(SignUpClickListener(this.signUpButton!!, TimeUnit.SECONDS.toMillis(1), this))

        this.browseButton = findViewById(R.id.start_browse_button)
        this.browseButton?.setOnClickListener(BrowseClickListener(this.browseButton!!, TimeUnit.SECONDS.toMillis(1), this))

        this.restoreButton = findViewById(R.id.start_restore_button)
        // On TV the restore button calls onButtonPressed directly with its id; on mobile it gets a
        // RestoreClickListener like the other buttons.
        if (layoutResourceId == TV_LAYOUT) this.restoreButton?.setOnClickListener { onButtonPressed(it.id) }
        else this.restoreButton?.setOnClickListener(RestoreClickListener(this.restoreButton!!, TimeUnit.SECONDS.toMillis(1), this))

        // Sign-in-only brands use a separate sign-in button. Sign-up focus goes down to it and
        // browse focus goes up to it, whichever id is chosen.
        val signInButtonId = when {
            Branded.signInOnly -> R.id.start_sign_in_only_sign_in_button
            else -> R.id.start_sign_in_button
        }

        this.signUpButton?.nextFocusDownId = signInButtonId
        this.browseButton?.nextFocusUpId = signInButtonId

        // The chosen sign-in button is always made visible, whatever the layout sets.
        this.signInButton = findViewById<View>(signInButtonId)?.also { signInButton ->
            signInButton.setOnClickListener(SignInClickListener(signInButton, TimeUnit.SECONDS.toMillis(1), this))
            signInButton.visibility = View.VISIBLE
        }

        // Terms opens Branded.termsOfServiceUrl in WebViewActivity; contact is handed to
        // VHXApplication.
        this.termsTextView = findViewById<TextView>(R.id.start_terms_button)?.apply { setOnClickListener { WebViewActivity.launchFor(context, Branded.termsOfServiceUrl) } }
        this.contactButton = findViewById<TextView>(R.id.start_contact_button)?.apply { setOnClickListener { VHXApplication.openZendeskRequestActivityOrEmail(context) } }

        updateSubscribeButton()

        // On mobile the brand name starts on a new line of the title.
        val branding = when (layoutResourceId) {
            TV_LAYOUT -> Branded.name
            else -> "\n${Branded.name}"
        }

        setTitle(context.getString(R.string.subscription_start_title_text, branding))

        // Ad-supported (AVOD) brands get their own description and also reveal the terms and
        // contact links.
        if(!Branded.isAvod) {
            setDescription(context.getString(R.string.subscription_start_description_text))
        } else {
            setDescription(context.getString(R.string.subscription_description_text_avod))

            this.termsTextView?.visibility = View.VISIBLE
            this.contactButton?.visibility = View.VISIBLE
        }

        // This runs after the AVOD branch, so its description replaces either one and the terms
        // link becomes INVISIBLE even if AVOD showed it.
        if(Branded.signInOnly) {
            setDescription(context.getString(R.string.subscription_start_description_text_sign_in_only))

            this.signUpButton?.visibility = View.GONE
            this.termsTextView?.visibility = View.INVISIBLE
        }

        // INVISIBLE rather than GONE keeps the space of a hidden restore button in the layout.
        this.restoreButton?.visibility = when {
            Branded.hasRestoreButton -> View.VISIBLE
            else -> View.INVISIBLE
        }
    }

    fun updateSubscribeButton()
    {
        // The first true case wins, so an AVOD brand with a free trial still gets the AVOD
        // create-account text.
        val resource = when {
            Branded.isAvod -> R.string.subscription_start_create_account_button_avod
            Branded.hasFreeTrial -> R.string.subscription_create_account_button_free_trial
            else -> R.string.subscription_subscribe_button
        }

        val subscribeText = context.getString(resource)

        // If either plan has a trial length above zero, the method returns and the button keeps
        // the title it already has.
        val freeTrialExists = Branded.svodMonthlyFreeTrialLength > 0 || Branded.svodYearlyFreeTrialLength > 0

        if (freeTrialExists) return


        // The title is set only when the sign-up button is the type the current layout expects.
        when (layoutResourceId) {
           MOBILE_LAYOUT -> (signUpButton as? IconDescriptionButton)?.setTitle(subscribeText)
           TV_LAYOUT -> (signUpButton as? TvIasActionView)?.setTitle(subscribeText)
       }
    }

    /**
     * Shows the monthly plan's price, after its free trial if it has one, under the phone's sign-up button.
     */
    fun setupForSubscriptions(subscriptions: List<Subscription>?) {
        // Returns when the list is null or has no monthly plan. Only the phone's
        // IconDescriptionButton is updated; false is the renewing flag that PlansStepView passes
        // as renewingSubscription.
        val monthly = subscriptions?.firstOrNull { it.id == Branded.monthlySubscriptionId } ?: return
        (signUpButton as? IconDescriptionButton)?.setDescription(monthly.formattedDescription(false))
    }

    /**
     * False when no browse button was found.
     */
    var isBrowseOptionVisible: Boolean
        get() = browseButton != null && browseButton?.visibility == View.VISIBLE
        set(value) {
            // With no browse button, setting this does nothing, focus links included.
            this.browseButton?.let { button ->
                val visibility = when {
                    // When visible, focus runs sign-in, then browse, then restore. When hidden,
                    // sign-in and restore point at each other, and sign-in-only brands use
                    // INVISIBLE so the layout keeps its space.
                    value -> {
                        signInButton?.nextFocusDownId = button.id
                        restoreButton?.nextFocusUpId = button.id
                        View.VISIBLE
                    }

                    else -> {
                        signInButton?.let { restoreButton?.nextFocusUpId = it.id }
                        restoreButton?.let { signInButton?.nextFocusDownId = it.id }
                        if (Branded.signInOnly) View.INVISIBLE else View.GONE
                    }
                }

                button.visibility = visibility
            }
        }

    /**
     * Both sign-in button ids, like any other unlisted id, fall through to SIGN_IN.
     */
    internal fun onButtonPressed(buttonId: Int) {
        val option = when (buttonId) {
            R.id.start_sign_up_button -> Option.SIGN_UP
            R.id.start_browse_button -> Option.BROWSE
            R.id.start_restore_button -> Option.RESTORE
            else -> Option.SIGN_IN
        }

        onSelectedOption?.invoke(option)
    }

    /**
     * Layout ids kept as constants so layoutResourceId can be compared against them in when.
     */
    companion object {
        const val MOBILE_LAYOUT = R.layout.subscription_start_layout
        const val TV_LAYOUT = R.layout.tv_subscription_start
    }
 }
