package tv.vhx.api.subscription

import android.os.Handler
import android.os.Looper

import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionClient.RequestResult

/**
 * Asks about the magic link at statusURI about once a second until a token comes (stored, then
 * callback(true)) or the thread is cancelled. Callbacks run on the main thread.
 */
class AuthenticationStatusThread(
    private val manager: SubscriptionManager,
    private val user: SubscriptionUser,
    private val statusURI: String,
    private val callback: (Boolean) -> Unit
) : Thread() {

    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false
    private var stopped = false
    private var onCancelled: (() -> Unit)? = null

    override fun run() {
        while (!cancelled) {
            manager.checkAuthenticationStatus(user, statusURI) { result ->
                // No content and errors mean the link is not confirmed yet: polling goes on.
                val token = (result as? RequestResult.Success)?.value
                if (token != null && !cancelled) {
                    cancelled = true
                    VHXApplication.preferences.privateOAuthToken = token
                    callback(true)
                }
            }
            try {
                sleep(POLL_INTERVAL)
            } catch (e: InterruptedException) {
            }
        }
        synchronized(this) {
            stopped = true
            onCancelled?.let { mainHandler.post(it) }
        }
    }

    /**
     * onCancelled runs on the main thread once polling has stopped, also when it had already.
     */
    fun cancel(onCancelled: () -> Unit) {
        synchronized(this) {
            cancelled = true
            if (stopped || !isAlive) {
                mainHandler.post(onCancelled)
            } else {
                this.onCancelled = onCancelled
                interrupt()
            }
        }
    }

    companion object {
        private const val POLL_INTERVAL = 1000L
    }
}
