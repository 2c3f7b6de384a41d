/*
 * Writes each analytics event, screen view, cart addition and registration as one info line to the
 * Android log under a single tag. No call here sends, stores or returns anything.
 */
package tv.vhx.api.analytics

import android.util.Log
import tv.vhx.inapp.Subscription

/**
 * Stand-in for the analytics services, which are outside services: it logs each event.
 */
object AnalyticsClient {

    private const val TAG = "AnalyticsClient"

    enum class Event {
        SIGN_UP,
        SIGN_UP_REQUESTED,
        SIGN_IN,
        AUTHENTICATION,
        PURCHASE_STARTED,
        SUBSCRIBE_TAPPED,
        WELCOME_BROWSE,
        COMMUNICATIONS_CONFIRMATION_VIEW,
        COMMUNICATIONS_CONFIRMATION_OPT_OUT
    }

    enum class View { CHECKOUT, WELCOME_GATE }

    fun sendEvent(event: Event, subscriptionId: String? = null) {
        // A null subscriptionId prints as empty, so the line ends with a trailing space.
        Log.i(TAG, "event $event ${subscriptionId.orEmpty()}")
    }

    fun sendViewEvent(view: View) {
        Log.i(TAG, "view $view")
    }

    fun onView(view: View) {
        Log.i(TAG, "on view $view")
    }

    fun sendAddToCartEvent(subscription: Subscription) {
        Log.i(TAG, "add to cart ${subscription.id}")
    }

    fun sendFacebookRegistrationCompletedEvent() {
        Log.i(TAG, "registration completed")
    }
}
