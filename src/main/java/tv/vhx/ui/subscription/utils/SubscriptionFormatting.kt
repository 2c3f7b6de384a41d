package tv.vhx.ui.subscription.utils

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded

/** The price per period: per year for the brand's yearly plan, per month otherwise. */
private val Subscription.pricePerPeriod: String
    get() = VHXApplication.instance.getString(
        if (id == Branded.yearlySubscriptionId) R.string.subscription_formatted_price_year_text
        else R.string.subscription_formatted_price_month_text, price)

private fun Subscription.showsTrial(renewing: Boolean) = !renewing && trialPeriod > 0

/**
 * The free trial's length when a new subscriber gets one, else the price per period.
 */
fun Subscription.formattedTitle(renewing: Boolean): String = when {
    showsTrial(renewing) -> VHXApplication.instance.getString(R.string.subscription_formatted_free_trial_title_text, trialPeriod)
    else -> pricePerPeriod
}

/**
 * The price per period after the free trial when a new subscriber gets one, else the store's description.
 */
fun Subscription.formattedDescription(renewing: Boolean): String = when {
    showsTrial(renewing) -> VHXApplication.instance.getString(R.string.subscription_formatted_free_trial_description_text, pricePerPeriod)
    else -> description ?: ""
}
