package tv.vhx.ui.subscription.stepviews.signup

import android.view.View

/**
 * Holds a view, but run leaves it unchanged.
 */
class FadeInRunnable(private val view: View) : Runnable {
    override fun run() {
        // Nothing is animated here
    }
}
