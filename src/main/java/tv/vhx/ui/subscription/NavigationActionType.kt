package tv.vhx.ui.subscription

import tv.vhx.ui.subscription.stepviews.AbstractStepView

/**
 * What a step asks its host to do.
 */
sealed class NavigationActionType {
    class Back(val step: SubscriptionStep<out AbstractStepView>) : NavigationActionType()
    class Next(val step: SubscriptionStep<out AbstractStepView>, val animate: Boolean) : NavigationActionType()
    object Finish : NavigationActionType()
}
