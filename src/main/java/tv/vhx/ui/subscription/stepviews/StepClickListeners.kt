/*
 * Debounced click handling for the subscription step buttons. DelayedStepClickListener disables
 * its button, schedules it to be re-enabled after delayMillis and then runs onPressed. The
 * subclasses only bind onPressed. Those for StartStepView pass the clicked view's id to
 * onButtonPressed, while those for PlansStepView pass the view itself through a method reference.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.View

/**
 * Disables its button for delayMillis, so one tap gives one press, then calls onPressed.
 */
open class DelayedStepClickListener(private val clickableView: View,
                                    private val delayMillis: Long,
                                    private val onPressed: (View) -> Unit): View.OnClickListener {
    override fun onClick(view: View) {
        // Disabled first, so repeat taps are dropped even while onPressed is running: with 500 ms,
        // taps at 0 and 200 ms give one press.
        clickableView.isEnabled = false
        // The re-enable is posted on clickableView, which need not be the view that was clicked.
        clickableView.postDelayed({ clickableView.isEnabled = true }, delayMillis)
        onPressed(view)
    }
}

class SignUpClickListener(clickableView: View, delayMillis: Long, stepView: StartStepView) :
    DelayedStepClickListener(clickableView, delayMillis, { stepView.onButtonPressed(it.id) })

class BrowseClickListener(clickableView: View, delayMillis: Long, stepView: StartStepView) :
    DelayedStepClickListener(clickableView, delayMillis, { stepView.onButtonPressed(it.id) })

class SignInClickListener(clickableView: View, delayMillis: Long, stepView: StartStepView) :
    DelayedStepClickListener(clickableView, delayMillis, { stepView.onButtonPressed(it.id) })

/**
 * Serves the restore buttons of both StartStepView and PlansStepView.
 */
class RestoreClickListener private constructor(clickableView: View, delayMillis: Long, onPressed: (View) -> Unit) :
    DelayedStepClickListener(clickableView, delayMillis, onPressed) {
    // The two public constructors pick the StartStepView or PlansStepView binding; the private one
    // takes the bound action.
    constructor(clickableView: View, delayMillis: Long, stepView: StartStepView) : this(clickableView, delayMillis, { stepView.onButtonPressed(it.id) })
    constructor(clickableView: View, delayMillis: Long, stepView: PlansStepView) : this(clickableView, delayMillis, stepView::onButtonPressed)
}

class FreeAccountClickListener(clickableView: View, delayMillis: Long, stepView: PlansStepView) :
    DelayedStepClickListener(clickableView, delayMillis, stepView::onButtonPressed)

class MonthlyClickListener(clickableView: View, delayMillis: Long, stepView: PlansStepView) :
    DelayedStepClickListener(clickableView, delayMillis, stepView::onButtonPressed)

class YearlyClickListener(clickableView: View, delayMillis: Long, stepView: PlansStepView) :
    DelayedStepClickListener(clickableView, delayMillis, stepView::onButtonPressed)
