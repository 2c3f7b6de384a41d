/*
 * Keeps the current step, saves it through SubscriptionManager on each change, and swaps that
 * step's view into the container. The properties are initialised in declaration order: the Google
 * Play handler first because the manager needs it, then the manager before currentStep, whose
 * first value it supplies.
 */
package tv.vhx.ui.subscription

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.GooglePlaySubscriptionHandler
import tv.vhx.ui.subscription.stepviews.AbstractStepView

/**
 * Runs the step flow inside a host's container: shows the saved step (or Start), and for each navigation
 * action shows that step's view and saves the chain; Finish calls onFinish.
 */
class SubscriptionFlow(activity: Activity, private val container: ViewGroup, private val onFinish: () -> Unit) {

    private val googlePlaySubscriptionHandler = GooglePlaySubscriptionHandler(activity)

    val subscriptionManager = SubscriptionManager(activity, googlePlaySubscriptionHandler)

    var currentStep: SubscriptionStep<out AbstractStepView> = subscriptionManager.getCurrentSubscriptionStep()
        private set

    fun start() {
        // Wires navigation on the starting step before its view is shown.
        currentStep.onNavigationCallback = ::onNavigation
        show(currentStep)
    }

    private fun onNavigation(action: NavigationActionType) {
        when (action) {
            is NavigationActionType.Next -> show(action.step)
            is NavigationActionType.Back -> show(action.step)
            NavigationActionType.Finish -> onFinish()
        }
    }

    private fun show(step: SubscriptionStep<out AbstractStepView>) {
        currentStep = step
        // Saved before the view swap, so the chain is stored even when the step has no view; a
        // null view leaves the container empty.
        subscriptionManager.setCurrentSubscriptionStep(step)
        container.removeAllViews()
        step.view?.let { container.addView(it) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        googlePlaySubscriptionHandler.onActivityResult(requestCode, resultCode, data)
    }

    fun destroy() {
        (currentStep as? SubscriptionStep.TvSignIn)?.dispose()
        subscriptionManager.destroy()
    }
}
