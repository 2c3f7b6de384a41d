/*
 * Drives sign-in, subscription status checks, purchases and restores by calling a
 * SubscriptionClient and a GooglePlaySubscriptionHandler, and writes the resulting user details,
 * email, OAuth token and user id into VHXApplication.preferences. Most methods turn a
 * RequestResult (success, HTTP failure read by status code, or network error) into the nested
 * Result wrapper holding one of the enums below. Status checks first fetch the current user when
 * no email is stored, and use the stored email otherwise. At most one AuthenticationStatusThread
 * is held at a time to poll the status URL, and it is cancelled through stopCheckingAuthentication
 * or destroy. The current subscription step is saved as a serialized string in preferences.
 */
package tv.vhx.api.subscription

import android.content.Context

import androidx.appcompat.app.AlertDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.User
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.authentication.USER_ID_HEADER_KEY
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionBilling
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionClient.RequestResult
import tv.vhx.inapp.GooglePlaySubscriptionHandler
import tv.vhx.inapp.InAppManager
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

class SubscriptionManager(
    val context: Context,
    private val googlePlaySubscriptionHandler: GooglePlaySubscriptionHandler
) {
    /**
     * Built with Branded.id, so every request made here goes to that brand.
     */
    private val client = SubscriptionClient(context, Branded.id)
    /**
     * Holds the latest polling thread; cancelling it does not set this field back to null.
     */
    private var authenticationStatusThread: AuthenticationStatusThread? = null

    fun authenticate(subscriptionUser: SubscriptionUser, callback: (Result<AuthenticationResult>) -> Unit) {
        val authentication = subscriptionAuthenticationFromUser(subscriptionUser)

        client.authenticate(authentication) { authenticationResponse ->
            val authenticationData: AuthenticationResponse? = when (authenticationResponse) {
                is RequestResult.Success -> authenticationResponse.value
                is RequestResult.Failed -> {
                    // A 405 body is still parsed as an AuthenticationResponse and handled below
                    // like a success, so its result picks MAGIC_LINK or SUCCESS. 401 maps to
                    // UNAUTHORIZED and other codes to FAILED. Those branches call back themselves
                    // and yield null, so the storing block is skipped.
                    when (authenticationResponse.error.response?.code()) {
                        405 -> {
                            authenticationResponse.error.bodyAs(AuthenticationResponse::class.java)
                        }
                        401 -> {
                            callback(Result.Completed(AuthenticationResult.UNAUTHORIZED))
                            null
                        }
                        else -> {
                            callback(Result.Completed(AuthenticationResult.FAILED))
                            null
                        }
                    }
                }
                is RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                    null
                }
            }
            // Store the authentication data in shared prefs
            authenticationData?.let { data ->
                VHXApplication.preferences.setUserDetails(data.user)
                // The email comes from the caller's input, not from the response.
                VHXApplication.preferences.setUserEmail(subscriptionUser.email)
                when (data.result) {
                    is AuthenticationResponse.Result.MagicLink -> {
                        // Set status URL
                        val uri = data.result.statusUrl!!
                        // Drops the first character so the URL is stored as a relative path, e.g.
                        // "/status/abc" is stored as "status/abc".
                        val relativeURI = uri.substring(1)
                        VHXApplication.preferences.statusUrl = relativeURI
                        callback(Result.Completed(AuthenticationResult.MAGIC_LINK))

                    }
                    is AuthenticationResponse.Result.Authenticated -> {
                        // Store OAuth token and user_id
                        VHXApplication.preferences.privateOAuthToken = data.result.oAuthToken
                        // The user id is read from a response header rather than from the body.
                        VHXApplication.preferences.userId = authenticationResponse.headers?.get(USER_ID_HEADER_KEY)
                        callback(Result.Completed(AuthenticationResult.SUCCESS))
                    }
                    else -> callback(Result.Completed(AuthenticationResult.FAILED))
                }
            }
        }
    }

    /**
     * With no stored email, this fetches the current user on the io scheduler, stores it, then
     * checks status by its email on the main thread; any fetch error reports NONE. The Disposable
     * is returned only in that branch, and is null when a stored email is used.
     */
    fun isSubscriber(callback: (Result<SubscriptionStatusResult>) -> Unit): Disposable? {
        val email = VHXApplication.preferences.getUserEmail(null)
        return if (email == null) {
            client.checkSubscriptionStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ user ->
                    VHXApplication.preferences.setUserDetails(user)
                    isSubscriber(user.email, callback)
                }, { error ->
                    callback(
                        Result.Completed(SubscriptionStatusResult.NONE)
                    )
                })
        } else {
            isSubscriber(email, callback)
            null
        }
    }

    /**
     * Success with any status other than "active", including a null body, gives NEED_RENEW. A 404
     * means no account (NONE) and other failures give UNKNOWN. A network error calls back on its
     * own and skips the final call.
     */
    fun hasAccount(email: String, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        client.checkAccountStatus(email) { authenticationResponse ->
            val subscriptionStatus = when (authenticationResponse) {
                is RequestResult.Success -> {
                    when (authenticationResponse.value?.subscriptionStatus) {
                        "active" -> SubscriptionStatusResult.ACTIVE
                        else -> SubscriptionStatusResult.NEED_RENEW
                    }
                }
                is RequestResult.Failed -> {
                    if (authenticationResponse.error.response?.code() == 404) {
                        SubscriptionStatusResult.NONE
                    } else {
                        SubscriptionStatusResult.UNKNOWN
                    }
                }
                is RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                    null
                }
            }
            subscriptionStatus?.let { callback(Result.Completed(it)) }
        }
    }

    /**
     * Unlike hasAccount, every HTTP failure here, 404 included, maps to UNKNOWN.
     */
    fun isSubscriber(email: String, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        client.checkSubscriptionStatus(email) { authenticationResponse ->
            val subscriptionStatus = when (authenticationResponse) {
                is RequestResult.Success -> {
                    when (authenticationResponse.value?.subscriptionStatus) {
                        "active" -> SubscriptionStatusResult.ACTIVE
                        else -> SubscriptionStatusResult.NEED_RENEW
                    }
                }
                is RequestResult.Failed -> SubscriptionStatusResult.UNKNOWN
                is RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                    null
                }
            }
            subscriptionStatus?.let { callback(Result.Completed(it)) }
        }
    }

    /**
     * Reactive form of the status check. Any error, network errors included, becomes NONE instead
     * of a NetworkError.
     */
    fun isSubscriber(): Single<SubscriptionStatusResult> {
        val email = VHXApplication.preferences.getUserEmail(null)

        val checkSubStatus =
            if (email == null) client.checkSubscriptionStatus().doOnSuccess { VHXApplication.preferences.setUserDetails(it) }
            else Single.just(true)
        return checkSubStatus.flatMap {
            client.checkSubscriptionStatus(email ?: (it as User).email)
        }.map { response: User ->
            when (response.subscriptionStatus) {
                "active" -> SubscriptionStatusResult.ACTIVE
                else -> SubscriptionStatusResult.NEED_RENEW
            }
        }
        .onErrorReturn { SubscriptionStatusResult.NONE }
    }

    /**
     * The callback runs first, and the registration analytics event is sent only when the request
     * succeeded.
     */
    fun purchase(subscriptionUser: SubscriptionUser, purchaseData: PurchaseData, callback: (Result<PurchaseResult>) -> Unit) {
        val billing = billingFromPurchaseData(purchaseData)
        val purchase = SubscriptionPurchase.forPurchasing(subscriptionUser, billing)

        client.purchase(purchase) { customerWithOAuthRequestResult ->
            callback(parsePurchaseResponse(customerWithOAuthRequestResult))
            if (customerWithOAuthRequestResult is RequestResult.Success) {
                AnalyticsClient.sendFacebookRegistrationCompletedEvent()
            }
        }
    }

    /**
     * Stores the new account exactly as a paid purchase does, but sends no analytics event.
     */
    fun createFreeAccount(subscriptionUser: SubscriptionUser, callback: (Result<PurchaseResult>) -> Unit) {
        val purchase = SubscriptionPurchase.forFreeAccount(subscriptionUser)

        client.purchase(purchase) { customerWithOAuthRequestResult ->
            callback(parsePurchaseResponse(customerWithOAuthRequestResult))
        }
    }

    /**
     * Looks up the customer by Play billing data; when one is found, it is stored as the signed-in
     * user, just as after a purchase.
     */
    fun restore(purchaseData: PurchaseData, callback: (Result<PurchaseResult>) -> Unit) {
        val billing = billingFromPurchaseData(purchaseData)
        val purchase = SubscriptionPurchase.forRestoring(billing)

        client.findCustomerByBilling(purchase) { customerWithOAuthRequestResult ->
            callback(
                parsePurchaseResponse(customerWithOAuthRequestResult)
            )
        }
    }

    /**
     * Only reads the matching customer's email without storing anything; every non-success result
     * gives null.
     */
    fun getPurchaseEmail(purchaseData: PurchaseData, callback: (String?) -> Unit) {
        val billing = billingFromPurchaseData(purchaseData)
        val purchase = SubscriptionPurchase.forRestoring(billing)

        client.findCustomerByBilling(purchase) { customerWithOAuthRequestResult ->
            when (customerWithOAuthRequestResult) {
                is RequestResult.Success -> {
                    callback(customerWithOAuthRequestResult.value?.email)
                }
                else -> callback(null)
            }
        }
    }

    /**
     * Passes the raw RequestResult through without touching preferences, leaving storage to the
     * caller.
     */
    fun checkAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (RequestResult<OAuthToken>) -> Unit) {
        val authentication = subscriptionAuthenticationFromUser(subscriptionUser)

        client.checkAuthenticationStatus(authentication, statusURI, callback)
    }

    fun getSubscriptions(callback: (InAppManager.RequestResult<List<Subscription>>) -> Unit) {
        googlePlaySubscriptionHandler.getSubscriptions(callback)
    }

    fun getPurchases(callback: (InAppManager.RequestResult<List<PurchaseData>>) -> Unit ) {
        googlePlaySubscriptionHandler.getPurchases(callback = callback)
    }

    fun buy(subscriptionId: String, paymentListener: PaymentListener) {
        googlePlaySubscriptionHandler.buy(subscriptionId, paymentListener)
    }

    /**
     * On success it overwrites the token, user id (from a header), name and email, writing null
     * for any missing value. A 404 gives NOT_FOUND, a 402 PAYMENT_REQUIRED, and any other code
     * UNKNOWN_ERROR.
     */
    private fun parsePurchaseResponse(
        requestResult: RequestResult<CustomerWithOAuth>
    ): Result<PurchaseResult> {
        return when (requestResult) {
            is RequestResult.Success -> {
                val data = requestResult.value
                // Store the authentication data in shared prefs
                VHXApplication.preferences.privateOAuthToken = data?.oAuthToken
                VHXApplication.preferences.userId = requestResult.headers?.get(USER_ID_HEADER_KEY)
                VHXApplication.preferences.userName = data?.name
                VHXApplication.preferences.setUserEmail(data?.email)

                Result.Completed(PurchaseResult.SUCCESS)
            }
            is RequestResult.Failed -> {
                val error: PurchaseResult = when (requestResult.error.response?.code()) {
                    404 -> PurchaseResult.NOT_FOUND
                    402 -> PurchaseResult.PAYMENT_REQUIRED
                    else -> PurchaseResult.UNKNOWN_ERROR
                }
                Result.Completed(error)
            }
            is RequestResult.NetworkError -> Result.NetworkError()
        }
    }

    /**
     * When a thread already exists, the new one is created and started only inside the cancel
     * completion lambda, after the old thread's cancel reports back. Because the field is never
     * cleared, every call after the first goes through this cancel path.
     */
    fun startCheckingAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (success: Boolean) -> Unit) {
        if (authenticationStatusThread != null) {
            authenticationStatusThread?.cancel {
                authenticationStatusThread = AuthenticationStatusThread(
                    this,
                    subscriptionUser,
                    statusURI,
                    callback
                )
                authenticationStatusThread?.start()
            }
        } else {
            authenticationStatusThread = AuthenticationStatusThread(
                this,
                subscriptionUser,
                statusURI,
                callback
            )
            authenticationStatusThread?.start()
        }
    }

    fun stopCheckingAuthentication() {
        // Cancels with an empty completion and keeps the reference, so a later start cancels it
        // again before replacing it.
        authenticationStatusThread?.cancel { }
    }

    fun destroy() {
        // Also tells the Play handler to release its resources through onDestroy.
        authenticationStatusThread?.cancel { }
        googlePlaySubscriptionHandler.onDestroy()
    }

    /**
     * Pairs the user's credentials with the branded client id and secret.
     */
    private fun subscriptionAuthenticationFromUser(subscriptionUser: SubscriptionUser): SubscriptionAuthentication {
        return SubscriptionAuthentication(
            subscriptionUser.email,
            subscriptionUser.password,
            Branded.clientId,
            Branded.clientSecret
        )
    }

    /**
     * Copies the package name, product id and purchase token from the Play purchase.
     */
    private fun billingFromPurchaseData(purchaseData: PurchaseData): SubscriptionBilling {
        return SubscriptionBilling(
            purchaseData.packageName,
            purchaseData.productId,
            purchaseData.purchaseToken
        )
    }

    fun setCurrentSubscriptionStep(value: SubscriptionStep<out AbstractStepView>) {
        VHXApplication.preferences.subscriptionStep = value.serialize()
    }

    fun getCurrentSubscriptionStep(): SubscriptionStep<out AbstractStepView> {
        // Any failure to parse the stored string gives null, and a null from parseStep does too;
        // both fall back to a new Start step.
        val serializedStep = runCatching { SubscriptionStep.SerializedStep.fromJson(VHXApplication.preferences.subscriptionStep) }.getOrNull()
        return serializedStep?.parseStep(this) ?: SubscriptionStep.Start(this)
    }

    /**
     * Completed carries the outcome; NetworkError carries no value, so callers must match on the
     * subclass.
     */
    sealed class Result<T> {
        class Completed<T>(val value: T) : Result<T>()
        class NetworkError<T> : Result<T>()
    }

    enum class PurchaseResult {
        SUCCESS,
        PAYMENT_REQUIRED,
        NOT_FOUND,
        UNKNOWN_ERROR
    }

    enum class AuthenticationResult {
        SUCCESS,
        MAGIC_LINK,
        UNAUTHORIZED,
        FAILED
    }

    /**
     * ACTIVE only for the exact status "active"; NEED_RENEW for any other status on success;
     * UNKNOWN for HTTP failures; NONE for a 404 in hasAccount or any error in the reactive checks.
     */
    enum class SubscriptionStatusResult {
        ACTIVE,
        NEED_RENEW,
        UNKNOWN,
        NONE
    }

    companion object {
        /**
         * On TV the dialog appears only when the context is a TvHomeActivity; otherwise nothing is
         * shown and action never runs. In both dialogs, action runs on dismiss rather than on the
         * button press.
         */
        fun showSubscriptionExpiredMessage(context: Context, action: () -> Unit = {}) {
            when (Device.type) {
                Device.Type.TV -> {
                    (context as? TvHomeActivity)?.also {
                        TvFullScreenDialog()
                            .setTitle(R.string.general_renew_message_tv_text)
                            .setupCancelButton(R.string.general_ok_button) {

                            }
                            .setOnDismissListener { action() }
                            .show(it.supportFragmentManager)
                    }
                }

                else -> {
                    AlertDialog.Builder(context, R.style.ThemedDialog)
                        .setMessage(R.string.general_renew_message_text_sign_in_only)
                        .setPositiveButton(R.string.general_ok_button, null)
                        .setOnDismissListener { action() }
                        .show()
                }
            }
        }
    }
}
