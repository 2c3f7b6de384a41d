/*
 * Builds the subscription plan-choice step. It inflates a TV or mobile layout, wires its buttons
 * and reports the user's pick as an Option through onSelectedOption. createContentView has to run
 * first, because it stores monthlyButton and yearlyButton. setupForSubscriptions then fills those
 * two buttons from matching subscriptions, writes each subscription id into the button's tag and
 * shows the button. onButtonPressed reads that tag back to build a Monthly or Yearly option.
 * renewingSubscription is read from the application preferences each time it is used, so renewal
 * wording reflects the login state at that moment.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.underline
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.ui.subscription.utils.formattedTitle
import tv.vhx.util.Branded
import tv.vhx.util.Device
import java.util.concurrent.TimeUnit

class PlansStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr)
{

    /**
     * Choices sent to onSelectedOption; Monthly and Yearly carry the subscription id read from the
     * pressed button's tag.
     */
    sealed class Option {
        object ShowTermsAndPrivacy : Option()
        object Contact : Option()
        class Monthly(val subscriptionId: String) : Option()
        class Yearly(val subscriptionId: String) : Option()
        object Restore : Option()
        object FreeAccount: Option()
    }

    /**
     * Recomputed on every read: TV devices get TV_LAYOUT and every other device type gets
     * MOBILE_LAYOUT. The title choice below compares against this value.
     */
    private val layoutResourceId: Int get() = when(Device.type) {
        Device.Type.TV -> TV_LAYOUT
        else           -> MOBILE_LAYOUT
    }

    /**
     * True only when the preferences report a logged-in user and also hold a customer. It switches
     * the titles, description, labels and button texts to their renewal wording.
     */
    private val renewingSubscription: Boolean get() =
        VHXApplication.preferences.isLoggedIn &&
                VHXApplication.preferences.customer != null

    /**
     * Stored so setupForSubscriptions can fill and reveal the buttons after inflation; they stay
     * null before createContentView runs or when the layout has no such view.
     */
    private var monthlyButton: View? = null
    private var yearlyButton: View? = null

    var onSelectedOption: ((Option) -> Unit)? = null

    override fun createContentView(container: ViewGroup)
    {
        inflate(context, layoutResourceId, container)

        // Every lookup here uses ?.let, so a view missing from the inflated layout is simply
        // skipped; the disclaimer's format gets Branded.name in its placeholder.
        findViewById<TextView>(R.id.subscription_plans_terms_button)?.let { termsTextView ->
            val format = termsTextView.context.getString(R.string.subscription_plans_subscription_disclaimer_text_google)
            termsTextView.text = String.format(format, Branded.name)
            termsTextView.setOnClickListener { onSelectedOption?.invoke(Option.ShowTermsAndPrivacy) }
        }

        findViewById<View>(R.id.subscription_plans_free_account_button)?.let {

            it.setOnClickListener(FreeAccountClickListener(it, TimeUnit.SECONDS.toMillis(1), this))
        }

        this.monthlyButton = findViewById(R.id.subscription_plans_monthly_button)
        this.monthlyButton?.let { monthlyButton ->
            monthlyButton.setOnClickListener(MonthlyClickListener(monthlyButton, TimeUnit.SECONDS.toMillis(1), this))
        }

        this.yearlyButton = findViewById(R.id.subscription_plans_yearly_button)
        this.yearlyButton?.let { yearlyButton ->
            yearlyButton.setOnClickListener(YearlyClickListener(yearlyButton, TimeUnit.SECONDS.toMillis(1), this))
        }

        // The already-subscribed label and the restore button are shown only for renewing
        // subscriptions and are GONE otherwise.
        findViewById<View>(R.id.subscription_plans_already_subscribed_label)?.let {

            it.visibility = if(renewingSubscription) VISIBLE else GONE
        }

        findViewById<TextView>(R.id.subscription_plans_restore_button)?.let { restoreButton ->
            val text = restoreButton.context.getString(R.string.subscription_restore_button)
            restoreButton.text = text.underline()

            restoreButton.setOnClickListener(RestoreClickListener(restoreButton, TimeUnit.SECONDS.toMillis(1), this))
            restoreButton.visibility = if(renewingSubscription) VISIBLE else GONE
        }

        // TV always uses its fixed title; mobile uses the renew or the first-time title, both
        // filled with the brand name.
        setTitle(
            when (layoutResourceId) {
                TV_LAYOUT -> context.getString(R.string.subscription_plans_title_tv_text)
                else -> context.run {
                    when (renewingSubscription) {
                        true -> getString(R.string.subscription_plans_renew_title_text,
                                                 Branded.name)
                        false -> getString(R.string.subscription_plans_title_text,
                                                  Branded.name)
                    }
                }
            }
        )

        // Order matters here: renewal wins over free trial, and the free-trial text is used only
        // on TV. For example, a logged-in customer on TV whose brand has a trial still gets the
        // renew message.
        setDescription(
            when {
                renewingSubscription -> R.string.general_renew_message_tv_text
                Branded.hasFreeTrial && layoutResourceId == TV_LAYOUT -> R.string.subscription_plans_description_text_free_trial
                else -> R.string.subscription_plans_description_text
            }
        )
    }

    internal fun onButtonPressed(view: View)
    {
        // Any unlisted id returns without calling the callback. The plan branches rely on
        // setupForSubscriptions having already stored a String id in the button's tag.
        val option = when(view.id) {
            R.id.subscription_plans_free_account_button -> Option.FreeAccount
            R.id.subscription_plans_monthly_button      -> Option.Monthly(view.tag as String)
            R.id.subscription_plans_yearly_button       -> Option.Yearly(view.tag as String)
            R.id.subscription_plans_restore_button     -> Option.Restore
            else -> return
        }

        onSelectedOption?.invoke(option)
    }

    /**
     * Updates the plans step by setting the title and description of the button for each one
     * of the [Subscription] options and showing that button.
     *
     * @param subscriptions: Subscriptions to show for the available options
     */
    fun setupForSubscriptions(subscriptions: List<Subscription>)
    {
        // A subscription whose id matches neither Branded id gets null and is skipped. If two
        // subscriptions share an id, the later one overwrites the text and tag.
        subscriptions.forEach { subscription ->

            val button = when(subscription.id) {
                Branded.monthlySubscriptionId -> this.monthlyButton
                Branded.yearlySubscriptionId -> this.yearlyButton
                else -> null
            }

            // Each button type needs its own branch to reach setTitle and setDescription. A view
            // of any other type keeps its text but is still tagged and shown below.
            when (button) {
                is IconDescriptionButton -> button.apply {
                    setTitle(subscription.formattedTitle(renewingSubscription))
                    setDescription(subscription.formattedDescription(renewingSubscription))
                }

                is TvIasActionView -> button.apply {
                    setTitle(subscription.formattedTitle(renewingSubscription))
                    setDescription(subscription.formattedDescription(renewingSubscription))
                }
            }

            button?.run {
                tag = subscription.id
                visibility = VISIBLE
            }
        }
    }

    /**
     * Layout ids kept as constants so layoutResourceId can be compared against them in when.
     */
    companion object {
        const val MOBILE_LAYOUT = R.layout.subscription_plans_layout
        const val TV_LAYOUT = R.layout.tv_subscription_plans
    }
}
