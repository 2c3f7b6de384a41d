/*
 * Hosts the subscription flow inside a fragment on TV. onViewCreated builds the flow in the step
 * container and starts it, and onDestroyView tears it down. The flow lives only as long as the
 * view, so flow is null outside that span.
 */
package tv.vhx.tv.subscription

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.ui.subscription.SubscriptionFlow

/**
 * Runs the subscription step flow on a TV, beside a column of actions.
 */
class TvSubscriptionFragment : Fragment() {

    /**
     * Set in onViewCreated and cleared in onDestroyView, so callers must handle null.
     */
    var flow: SubscriptionFlow? = null
        private set

    private var actionsContainer: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.tv_subscription_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        actionsContainer = view.findViewById(R.id.tv_subscription_actions)
        view.findViewById<View>(R.id.tv_subscription_back_button).setOnClickListener { requireActivity().onBackPressed() }
        flow = SubscriptionFlow(requireActivity(), view.findViewById(R.id.tv_subscription_step_container)) {
            // Finish from the flow closes the host activity; the ?. skips this once the fragment
            // has no activity.
            activity?.finish()
        }.also { it.start() }
    }

    override fun onResume() {
        super.onResume()
        flow?.currentStep?.onResume()
    }

    override fun onDestroyView() {
        flow?.destroy()
        flow = null
        super.onDestroyView()
    }

    fun hideActionsContainer() {
        actionsContainer?.visibility = View.GONE
    }
}
