package tv.vhx.ui.subscription.stepviews

import android.view.View

/**
 * Disables its button for delayMillis, so one tap gives one press, then calls onPressed.
 */
open class DelayedStepClickListener(private val thisOnClick: View,
                                    private val delayMillis: Long,
                                    private val onPressed: (View) -> Unit): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        onPressed(view)
    }
}

class SignUpClickListener(thisOnClick: View, delayMillis: Long, stepView: StartStepView) :
    DelayedStepClickListener(thisOnClick, delayMillis, { stepView.onButtonPressed(it.id) })

class BrowseClickListener(thisOnClick: View, delayMillis: Long, stepView: StartStepView) :
    DelayedStepClickListener(thisOnClick, delayMillis, { stepView.onButtonPressed(it.id) })

class SignInClickListener(thisOnClick: View, delayMillis: Long, stepView: StartStepView) :
    DelayedStepClickListener(thisOnClick, delayMillis, { stepView.onButtonPressed(it.id) })

/**
 * Serves the restore buttons of both StartStepView and PlansStepView.
 */
class RestoreClickListener private constructor(thisOnClick: View, delayMillis: Long, onPressed: (View) -> Unit) :
    DelayedStepClickListener(thisOnClick, delayMillis, onPressed) {
    constructor(thisOnClick: View, delayMillis: Long, stepView: StartStepView) : this(thisOnClick, delayMillis, { stepView.onButtonPressed(it.id) })
    constructor(thisOnClick: View, delayMillis: Long, stepView: PlansStepView) : this(thisOnClick, delayMillis, stepView::onButtonPressed)
}

class FreeAccountClickListener(thisOnClick: View, delayMillis: Long, stepView: PlansStepView) :
    DelayedStepClickListener(thisOnClick, delayMillis, stepView::onButtonPressed)

class MonthlyClickListener(thisOnClick: View, delayMillis: Long, stepView: PlansStepView) :
    DelayedStepClickListener(thisOnClick, delayMillis, stepView::onButtonPressed)

class YearlyClickListener(thisOnClick: View, delayMillis: Long, stepView: PlansStepView) :
    DelayedStepClickListener(thisOnClick, delayMillis, stepView::onButtonPressed)
