/*
 * Shows the subscription success screen, inflating a TV or mobile layout chosen from Device.type
 * when AbstractStepView asks for its content. The mobile layout clears the title and description.
 * The TV layout sets a title and forwards taps on its start-watching button to
 * onStartWatchingButtonPressed.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import tv.vhx.R
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Device

class SuccessStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    companion object {
        @JvmField
        val MOBILE_LAYOUT = R.layout.subscription_success_layout

        @JvmField
        val TV_LAYOUT = R.layout.tv_subscription_success
    }

    private var successMessageTextView: TextView? = null
    private var startWatchingButton: TvIasActionView? = null
    /**
     * When left null, a tap on the TV start-watching button does nothing.
     */
    var onStartWatchingButtonPressed: (() -> Unit)? = null

    /**
     * Any device type other than TV falls back to the mobile layout.
     */
    private fun getLayoutResourceId(): Int {
        return when (Device.type) {
            Device.Type.TV -> TV_LAYOUT
            else -> MOBILE_LAYOUT
        }
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, getLayoutResourceId(), container)
        // Resolves the layout id again, so this branch follows the same Device.type choice as the
        // inflate above.
        if (getLayoutResourceId() != TV_LAYOUT) {
            successMessageTextView = findViewById(R.id.success_message)
            title = null
            description = null
        } else {
            setTitle(R.string.subscription_success_title_tv_text)
            // On TV the step title view also serves as the message view, which is why the title is
            // set here rather than cleared.
            successMessageTextView = findViewById(R.id.subscription_step_title)
            description = null

            startWatchingButton = findViewById(R.id.start_watching)
            startWatchingButton?.setOnClickListener {
                onStartWatchingButtonPressed?.invoke()
            }
        }
    }
}
