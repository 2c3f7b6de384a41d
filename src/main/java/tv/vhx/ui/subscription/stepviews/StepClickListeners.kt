package tv.vhx.ui.subscription.stepviews

import android.view.View

// Each listener disables its button for delayMillis, so one tap gives one press, then calls its
// view's onButtonPressed.

class SignUpClickListener(private val thisOnClick: View,
                          private val delayMillis: Long,
                          private val stepView: StartStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        stepView.onButtonPressed(view.id)
    }
}

class BrowseClickListener(private val thisOnClick: View,
                          private val delayMillis: Long,
                          private val stepView: StartStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        stepView.onButtonPressed(view.id)
    }
}

class SignInClickListener(private val thisOnClick: View,
                          private val delayMillis: Long,
                          private val stepView: StartStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        stepView.onButtonPressed(view.id)
    }
}

/**
 * Serves the restore buttons of both StartStepView and PlansStepView.
 */
class RestoreClickListener(private val thisOnClick: View,
                           private val delayMillis: Long,
                           private val stepView: AbstractStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        when (stepView) {
            is StartStepView -> stepView.onButtonPressed(view.id)
            is PlansStepView -> stepView.onButtonPressed(view)
        }
    }
}

class FreeAccountClickListener(private val thisOnClick: View,
                               private val delayMillis: Long,
                               private val stepView: PlansStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        stepView.onButtonPressed(view)
    }
}

class MonthlyClickListener(private val thisOnClick: View,
                           private val delayMillis: Long,
                           private val stepView: PlansStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        stepView.onButtonPressed(view)
    }
}

class YearlyClickListener(private val thisOnClick: View,
                          private val delayMillis: Long,
                          private val stepView: PlansStepView): View.OnClickListener {
    override fun onClick(view: View) {
        thisOnClick.isEnabled = false
        thisOnClick.postDelayed({ thisOnClick.isEnabled = true }, delayMillis)
        stepView.onButtonPressed(view)
    }
}
