/*
 * Models each screen of the subscription flow (start, plans, sign-up, sign-in, TV activation code,
 * magic-link activation, success, browse and endpoint switch) as a step object that builds its
 * view lazily and keeps a link to the step it came from. Steps never change screens themselves.
 * goNext, goBack and finish all call one navigation callback, which is copied to each new step and
 * pushed down the previousStep chain, so whoever set it handles every transition. Base-class
 * helpers run authentication, purchase and restore through SubscriptionManager and turn each
 * result into navigation or a message on the current view. A chain of steps can be written to JSON
 * and rebuilt through SerializedStep, which keeps only each step's type and its string data.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.InAppManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.ui.subscription.stepviews.SuccessStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInMagicLinkStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInOptionsStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepView
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.ui.subscription.utils.SubscriptionStepPaymentManager
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.ui.WebViewActivity

/**
 * Base of every step, parameterised by the view type that prepareView builds. The previousStep
 * argument accepts any step type; the constructor stores it under an erased view type so the chain
 * can be walked and serialized uniformly.
 */
sealed class SubscriptionStep<T: AbstractStepView>(val subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) {

    /**
     * The cast only widens the view type parameter, which is erased at runtime, so it cannot fail
     * for a non-null step.
     */
    @Suppress("UNCHECKED_CAST")
    internal val previousStep: SubscriptionStep<AbstractStepView>? = previousStep as SubscriptionStep<AbstractStepView>?

    private var stepView: T? = null

    /**
     * Non-null only when the step runs inside TvHomeActivity. It is passed to showMessage and used
     * for the TV dialogs, so on other hosts those calls receive null.
     */
    val tvFragmentManager: FragmentManager?
        get() = (subscriptionManager.context as? TvHomeActivity)?.supportFragmentManager

    /**
     * Extension point for subclasses that need state to survive serialization. The base step adds
     * no keys, so most steps round-trip with an empty map.
     */
    internal open fun serializeData(): MutableMap<String, String> {
        return mutableMapOf()
    }

    /**
     * Serializes this step together with its whole previousStep chain, because SerializedStep.from
     * recurses through previousStep.
     */
    fun serialize(): String {
        return SerializedStep.from(this).jsonValue
    }

    /**
     * Called by SerializedStep.parseStep after the step is constructed. Subclasses override it to
     * restore values that serializeData wrote.
     */
    internal open fun setupWithData(data: Map<String, String>) {}

    val context: Context
        get() = subscriptionManager.context

    /**
     * Builds this step's view. It may also fire analytics, start polling or call finish, because
     * the view getter runs it on first access only. A null result means the step has no screen to
     * show.
     */
    internal abstract fun prepareView(context: Context) : T?

    open fun onResume() {}

    /**
     * The view is created on first access and cached in stepView. A null from prepareView is not
     * cached, so for Browse and SwitchAPIEndpoint every later access runs prepareView again,
     * including its finish call.
     */
    val view: T?
        get() = stepView ?: prepareView(context).also {
            stepView = it
        }

    // Propagated down the chain so earlier steps navigate through the same handler.
    var onNavigationCallback: ((NavigationActionType) -> Unit)? = null
        set(value) {
            field = value
            previousStep?.onNavigationCallback = value
        }

    /**
     * Returns null when no navigation callback is set, which is why onBackPressed is typed Unit?.
     */
    open fun goBack(step: SubscriptionStep<out AbstractStepView>) = onNavigationCallback?.invoke(NavigationActionType.Back(step))

    /**
     * The new step receives this step's callback before navigation starts. Because of the setter,
     * that assignment also reaches this step and everything behind it.
     */
    open fun goNext(step: SubscriptionStep<out AbstractStepView>, animate: Boolean = true) {
        step.onNavigationCallback = onNavigationCallback
        onNavigationCallback?.invoke(NavigationActionType.Next(step, animate))
    }

    open fun finish() {
        onNavigationCallback?.invoke(NavigationActionType.Finish)
    }

    /**
     * Final steps ignore the back stack: onBackPressed always ends the flow from them.
     */
    open val isFinalStep: Boolean = false

    /**
     * Returns to the previous step unless this step is final or has none. In both of those cases
     * it calls finish and returns Unit.
     */
    open fun onBackPressed(): Unit? {
        if (!isFinalStep) {
            // Start and the else branch do the same thing. Only TvSignIn needs extra work, because
            // its goNext disposed the activation-code poll, and it must be restarted before that
            // screen is shown again.
            when(val previous: SubscriptionStep<*>? = previousStep) {
                is SubscriptionStep.Start -> {
                    return goBack(previous)
                }
                is TvSignIn -> {
                    previous.startActivationCodeVerification()
                    return goBack(previous)
                }
                // No previous step: fall through to finish, so back on the first step closes the
                // flow.
                null -> {}
                else -> return goBack(previous)
            }
        }
        finish()
        return Unit
    }


    /**
     * A failed or non-completed store request is passed on as null, not as an error. Callers must
     * treat null the same as "no subscriptions".
     */
    internal fun onSubscriptionsAvailable(callback: (List<Subscription>?) -> Unit) {
        subscriptionManager.getSubscriptions { callback((it as? InAppManager.RequestResult.Completed)?.value) }
    }

    /**
     * Any non-completed result, or a completed one with no value, becomes an empty list. An empty
     * list reads as "no existing purchases".
     */
    internal fun onPurchasesAvailable(callback: (List<PurchaseData>) -> Unit) {
        subscriptionManager.getPurchases { callback((it as? InAppManager.RequestResult.Completed)?.value.orEmpty()) }
    }

    /**
     * The callback only runs for a non-null completed status. onStatusCheckResult reports every
     * other outcome on the view as a network error.
     */
    internal fun checkAccountStatus(email: String, callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        subscriptionManager.hasAccount(email) {
            onStatusCheckResult(it, callback)
        }
    }

    internal fun checkSubscriptionStatus(email: String, callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        subscriptionManager.isSubscriber(email) {
            onStatusCheckResult(it, callback)
        }
    }

    /**
     * A Completed result with a null value is handled like a NetworkError: loading is hidden and a
     * network error is shown, and the callback is not called.
     */
    internal fun onStatusCheckResult(result: SubscriptionManager.Result<SubscriptionManager.SubscriptionStatusResult>, callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        when (result) {
            is SubscriptionManager.Result.Completed -> {
                val value = result.value
                if (value != null) {
                    callback(value)
                } else {
                    view?.hideLoading()
                    view?.showNetworkError()
                }
            }
            is SubscriptionManager.Result.NetworkError -> {
                view?.hideLoading()
                view?.showNetworkError()
            }
        }
    }

    /**
     * Shows loading before the request. The default callback routes the result to
     * onAuthenticationResult, but callers may pass their own. A null password asks for a
     * magic-link sign-in, as the Activation and SignInPassword steps use it.
     */
    internal fun authenticate(email: String, password: String? = null, callback: (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit = { onAuthenticationResult(email, it) }) {
        view?.showLoading()
        subscriptionManager.authenticate(SubscriptionUser(email = email, password = password)) { result ->
            if (result is SubscriptionManager.Result.NetworkError) {
                view?.hideLoading()
                view?.showNetworkError()
            }
            callback(result)
        }
    }

    /**
     * A magic link stores the email that Activation reads; on Activation itself it means the email was sent
     * again.
     */
    private fun onAuthenticationResult(email: String, result: SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) {
        // Non-completed results were already reported by authenticate, so this only handles
        // outcomes the server returned.
        val value = (result as? SubscriptionManager.Result.Completed)?.value ?: return
        view?.hideLoading()
        when (value) {
            SubscriptionManager.AuthenticationResult.SUCCESS -> goNext(Success(subscriptionManager, this))
            SubscriptionManager.AuthenticationResult.MAGIC_LINK -> {
                // The email is stored before Activation is built, because Activation's view and
                // its status polling read the email from preferences, not from a constructor
                // argument.
                VHXApplication.preferences.subscriptionEmail = email
                // On Activation a MAGIC_LINK result means the resend worked. The view flips back
                // to waiting and polling restarts, and no duplicate step is pushed.
                if (this is Activation) changeSendEmailState() else goNext(Activation(subscriptionManager, this))
            }
            SubscriptionManager.AuthenticationResult.UNAUTHORIZED -> view?.showMessage(R.string.subscription_sign_in_unauthorized_message_error, tvFragmentManager)
            SubscriptionManager.AuthenticationResult.FAILED -> view?.showMessage(R.string.subscription_sign_in_failed_message_error, tvFragmentManager)
        }
    }

    /**
     * Checks the store's existing purchases first. If any exist and forcePurchase is false, the
     * user is offered a restore instead of a second purchase. Otherwise the store purchase runs,
     * and the resulting purchase data is sent to SubscriptionManager.purchase, whose result goes
     * to onPurchaseFinished.
     */
    internal fun purchase(stepView: AbstractStepView, user: SubscriptionUser, subscriptionId: String?, forcePurchase: Boolean) {
        onPurchasesAvailable { purchases ->
            if (purchases.isNotEmpty() && !forcePurchase) {
                stepView.hideLoading()
                promptRedirectToRestore()
            } else {
                // A null subscriptionId means there is no plan to buy, so nothing is started on
                // this path.
                subscriptionId?.let { id ->
                    SubscriptionStepPaymentManager(this).buy(id) { purchaseData ->
                        subscriptionManager.purchase(user, purchaseData) { result ->
                            onPurchaseFinished(result)
                        }
                    }
                }
            }
        }
    }

    /**
     * The message is formatted with the brand name. The restore button runs restoreSubscription,
     * and cancel just dismisses the dialog.
     */
    private fun promptRedirectToRestore() {
        val message = context.getString(R.string.subscription_sign_up_dialog_already_subscribed_message_error, Branded.name)
        AlertDialog.Builder(context, R.style.ThemedDialog)
                .setTitle(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.subscription_restore_button) { _, _ ->
                    restoreSubscription()
                }
                .setCancelable(true)
                .setNegativeButton(R.string.general_cancel_button, null)
                .show()
    }

    /**
     * Only the first purchase the store reports is sent for restore. With no purchases, a
     * NOT_FOUND result is made up locally so the user sees the not-found message through the same
     * path as a server reply.
     */
    internal fun restoreSubscription() {
        view?.showLoading()
        onPurchasesAvailable { purchases ->
            purchases.firstOrNull()?.let { purchase ->
                subscriptionManager.restore(purchase) { result ->
                    onPurchaseFinished(result)
                }
            } ?: onPurchaseFinished(SubscriptionManager.Result.Completed(SubscriptionManager.PurchaseResult.NOT_FOUND))
        }
    }

    /**
     * Maps every purchase or restore outcome to the next step or a message. The final hideLoading
     * runs for every branch, so callers can show loading without clearing it themselves.
     */
    internal fun onPurchaseFinished(purchaseResult: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
        when (purchaseResult) {
            is SubscriptionManager.Result.Completed -> {
                when (purchaseResult.value) {
                    SubscriptionManager.PurchaseResult.SUCCESS -> {
                        // The new Success step keeps this step as previousStep, but Success is
                        // final, so back from it ends the flow instead of returning here.
                        goNext(Success(subscriptionManager, this))
                    }
                    SubscriptionManager.PurchaseResult.PAYMENT_REQUIRED -> {
                        view?.showMessage(R.string.subscription_restore_failed_generic_message_error, tvFragmentManager)
                    }
                    SubscriptionManager.PurchaseResult.UNKNOWN_ERROR -> {
                        view?.showMessage(R.string.subscription_confirmation_purchase_message_error, tvFragmentManager)
                    }
                    SubscriptionManager.PurchaseResult.NOT_FOUND -> {
                        view?.showMessage(R.string.subscription_restore_not_found_message_error, tvFragmentManager)
                    }
                }
            }
            is SubscriptionManager.Result.NetworkError -> {
                view?.showNetworkError()
            }
        }
        view?.hideLoading()
    }

    /**
     * First step of the flow and the root of the chain; it has no previous step. Each option
     * pushes a new step with this one as previous, except restore, which runs in place.
     */
    class Start(subscriptionManager: SubscriptionManager) : SubscriptionStep<StartStepView>(subscriptionManager) {

        override fun prepareView(context: Context): StartStepView {
            return StartStepView(context).apply {
                // The browse option is shown only when the browsing preference is off.
                isBrowseOptionVisible = !VHXApplication.preferences.isBrowsingEnabled

                onSelectedOption = {
                    when (it) {
                        StartStepView.Option.SIGN_UP -> goNext(Plans(subscriptionManager, this@Start))
                        StartStepView.Option.SIGN_IN -> goNext(SignIn(subscriptionManager, false, this@Start))
                        StartStepView.Option.BROWSE -> goNext(Browse(subscriptionManager, this@Start))
                        StartStepView.Option.RESTORE -> restoreSubscription()
                    }
                }

                // Plan details are filled in asynchronously. A null list from a failed store
                // request is passed to the view unchanged.
                onSubscriptionsAvailable {
                    setupForSubscriptions(it)
                }
            }
        }

        /**
         * Reading or writing this builds the view if it does not exist yet. The getter reports
         * false only when no view could be built.
         */
        var isBrowseOptionAvailable: Boolean
            get() = view?.isBrowseOptionVisible ?: false
            set(value) { view?.isBrowseOptionVisible = value }
    }

    /**
     * Plan selection screen. Free accounts and paid plans both go through
     * selectedSubscriptionOption; the other options open links, contact support or restore in
     * place.
     */
    class Plans(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<PlansStepView>(subscriptionManager, previousStep) {

        override fun prepareView(context: Context): PlansStepView {
            return PlansStepView(context).apply {
                onSelectedOption = {
                    when (it) {
                        is PlansStepView.Option.FreeAccount -> {
                            // No subscription id: a free account, which on the sign-up path leads
                            // to SignUp with a null id.
                            selectedSubscriptionOption()
                        }
                        is PlansStepView.Option.Monthly -> {
                            selectedSubscriptionOption(it.subscriptionId)
                        }
                        is PlansStepView.Option.Yearly -> {
                            selectedSubscriptionOption(it.subscriptionId)
                        }
                        is PlansStepView.Option.ShowTermsAndPrivacy -> {
                            WebViewActivity.launchFor(context, Branded.termsOfServiceUrl)
                        }
                        is PlansStepView.Option.Contact -> {
                            VHXApplication.openZendeskRequestActivityOrEmail(context)
                        }
                        is PlansStepView.Option.Restore -> {
                            restoreSubscription()
                        }
                    }
                }

                // Loading stays visible until the store answers. hideLoading runs in the callback
                // whatever the result.
                showLoading()

                onSubscriptionsAvailable { subscriptions ->
                    if (!subscriptions.isNullOrEmpty()) {
                        setupForSubscriptions(subscriptions)
                    } else if (!Branded.isAvod) {
                        showMessage(R.string.general_errors_store_unavailable_title_error_google, tvFragmentManager)
                    }
                    hideLoading()
                }
            }.also {
                // Runs once per view creation, and the view is cached, so revisiting the cached
                // step does not resend these events.
                AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP)
                AnalyticsClient.sendViewEvent(AnalyticsClient.View.CHECKOUT)
            }
        }

        /**
         * Logged-out users are sent to SignUp carrying the chosen id. Logged-in users buy directly
         * with the stored name and email. A logged-in user choosing the free account (null id)
         * triggers nothing.
         */
        private fun selectedSubscriptionOption(subscriptionId: String? = null) {
            subscriptionId?.let { sendSubscriptionTappedEvent(it) }

            if (!VHXApplication.preferences.isLoggedIn) {
                val signUpStep = SignUp(subscriptionManager, subscriptionId, previousStep = this)
                // Going back instead of forward applies only when the new step compares equal to
                // the step this one came from.
                if (signUpStep != previousStep) {
                    goNext(signUpStep)
                } else {
                    onBackPressed()
                }
            } else {
                subscriptionId?.let { id ->
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.PURCHASE_STARTED, subscriptionId = id)

                    val user = SubscriptionUser(name = VHXApplication.preferences.userName, email = VHXApplication.preferences.userEmail)
                    SubscriptionStepPaymentManager(this).buy(id) { purchaseData ->
                        subscriptionManager.purchase(user, purchaseData) { result ->
                            onPurchaseFinished(result)
                        }
                    }
                }
            }
        }

        /**
         * The add-to-cart event is sent only if the tapped id is among the subscriptions the store
         * returns. A missing id or a failed store request sends only SUBSCRIBE_TAPPED.
         */
        private fun sendSubscriptionTappedEvent(subscriptionId: String) {
            AnalyticsClient.sendEvent(AnalyticsClient.Event.SUBSCRIBE_TAPPED, subscriptionId = subscriptionId)

            onSubscriptionsAvailable { subscriptions ->
                subscriptions?.firstOrNull { it.id == subscriptionId }?.let {
                    AnalyticsClient.sendAddToCartEvent(it)
                }
            }
        }
    }


    /**
     * Email entry for signing in on non-TV devices. The email is carried into SignInPassword as a
     * constructor argument.
     */
    class SignIn(subscriptionManager: SubscriptionManager, private val autoSignIn: Boolean = false, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<SignInStepView>(subscriptionManager, previousStep) {

        override fun prepareView(context: Context) = SignInStepView(context).apply {
            onDoneWithEmail = { email ->
                goNext(SignInPassword(subscriptionManager, email, this@SignIn))
            }

            AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_IN)

            // With autoSignIn the continue action fires as if tapped, as soon as the view is built
            // and before it is shown.
            if (autoSignIn) {
                continueButton?.performClick()
            }
        }
    }

    /**
     * Password step for the email entered before. It can sign in with the password, request a
     * magic link, or open password recovery.
     */
    class SignInPassword(subscriptionManager: SubscriptionManager, private val email: String, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<SignInPasswordStepView>(subscriptionManager, previousStep) {

        override fun prepareView(context: Context) = SignInPasswordStepView(context).apply {
            onOptionSelected = {
                when(it) {
                    is SignInPasswordStepView.Option.SignInWithPassword -> {
                        authenticate(email, it.password)
                    }
                    is SignInPasswordStepView.Option.SignInWithMagicLink -> {
                        // No password: authenticate asks for a magic link, and a MAGIC_LINK reply
                        // leads to the Activation step.
                        authenticate(email)
                    }
                    is SignInPasswordStepView.Option.ForgotPassword -> {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Branded.forgotPasswordUrlForEmail(email)))
                        // Without a resolvable activity, startActivity would throw, so the user
                        // gets a toast instead.
                        if (intent.resolveActivity(context.packageManager) == null) {
                            VHXApplication.showToast(R.string.subscription_sign_in_recover_password_app_error)
                        } else {
                            context.startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    /**
     * TV sign-in screen showing an activation code. Building the view fetches a code and starts
     * polling the server every 2 seconds. When the code has been redeemed, the token is stored and
     * the flow moves to Success. Both subscriptions must be disposed when leaving, which goNext
     * and onBackPressed do.
     */
    class TvSignIn(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<TvSignInOptionsStepView>(subscriptionManager, previousStep) {

        /**
         * Holds the current code request so a new refresh can cancel the previous one first.
         */
        private var refreshCodeDisposable: Disposable? = null

        /**
         * Holds the polling chain. dispose cancels it, and startActivationCodeVerification
         * replaces it.
         */
        private var verifyCodeDisposable: Disposable? = null

        /**
         * Built once per step and delivered on the main thread. Each refresh subscribes to it
         * again, and no other code shares it.
         */
        private val authCodeObservable = VimeoOTTApiClient.publicApi
                .getAuthenticationCode()
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()

        /**
         * The code most recently received. Each poll tick reads whatever value is current at that
         * moment, so a refreshed code is picked up without restarting the poll.
         */
        private var activationCode = ""

        /**
         * Declared for counting errors; the shown step code never reads or updates it.
         */
        private var errorCount = 0

        override fun prepareView(context: Context) = TvSignInOptionsStepView(context).apply {
            onSelectedMode = {
                when(it) {
                    TvSignInOptionsStepView.SignInMode.ActivationCode -> {
                        // Activation-code mode only changes the layout on TvHomeActivity: the side
                        // menu and the subscription fragment's action buttons are hidden.
                        // onBackPressed later shows the side menu again.
                        if (context is TvHomeActivity) {
                            sideMenuVisible = false
                            context.supportFragmentManager.findFragmentByTag(TvSubscriptionFragment::class.java.name)
                                    ?.let { if (it is TvSubscriptionFragment) it.hideActionsContainer() }
                        }
                    }
                    TvSignInOptionsStepView.SignInMode.Password -> {
                        // Passing false turns off the transition animation. That step's
                        // activation-link button leads back here.
                        goNext(SubscriptionStep.SignInEmailPassword(subscriptionManager, this@TvSignIn), false)
                    }
                }
            }

            refreshActivationCode()
            startActivationCodeVerification()

            AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_IN)
        }

        /**
         * On failure the view shows the no-connection text in place of the code, with the second
         * argument false. On success the code is stored and displayed.
         */
        private fun refreshActivationCode() {
            refreshCodeDisposable?.dispose()
            refreshCodeDisposable = authCodeObservable.subscribeBy(
                    onError = {
                        val message = context.getString(R.string.general_no_connection_error)
                        view?.updateActivationCode(message, false)
                    },
                    onNext = {
                        activationCode = it.code
                        view?.updateActivationCode(activationCode)
                    }
            )
        }

        /**
         * Stops both the code request and the polling. It is safe to call when either was never
         * started, because both fields are nullable.
         */
        internal fun dispose() {
            verifyCodeDisposable?.dispose()
            refreshCodeDisposable?.dispose()
        }

        /**
         * Each 2-second tick requests a token for the current code, stores it as the private OAuth
         * token, then asks whether the user is a subscriber. Any subscriber result moves to
         * Success. The work runs on the io scheduler, and results are handled on the main thread.
         */
        fun startActivationCodeVerification() {
            // The old disposable is replaced without being disposed, so callers must dispose
            // before calling this again, as the goNext override does before a revisit restarts it.
            verifyCodeDisposable = Observable.interval(2000, TimeUnit.MILLISECONDS)
                    .flatMapSingle {
                        VimeoOTTApiClient.publicApi.fetchOAuthToken(activationCode)
                    }
                    .doOnNext {
                        // The token is stored before the subscriber check, so isSubscriber runs
                        // with the new credentials.
                        VHXApplication.preferences.privateOAuthToken = it
                    }
                    .flatMapSingle {
                        subscriptionManager.isSubscriber()
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry()
                    .subscribeBy(
                            onError = {
                                val messageId: Int = if (ConnectivityHelper.hasNetworkAccess) {
                                    R.string.general_errors_connection_issue_message_error
                                } else {
                                    R.string.general_no_connection_error
                                }

                                tvFragmentManager?.let {
                                    TvFullScreenDialog()
                                            .setTitle(messageId)
                                            .setupCancelButton(R.string.general_ok_button) {}
                                            .show(it)
                                }

                                VHXApplication.preferences.privateOAuthToken = null
                            },
                            onNext = {
                                AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)

                                goNext(SubscriptionStep.Success(subscriptionManager, this))
                            }
                    )
        }

        /**
         * Leaving for any step stops polling, so a later token cannot push a second Success step.
         * Coming back through the base onBackPressed restarts only the verification; the displayed
         * code is not refreshed.
         */
        override fun goNext(step: SubscriptionStep<out AbstractStepView>, animate: Boolean) {
            dispose()
            super.goNext(step, animate)
        }

        /**
         * With the side menu hidden in activation-code mode, back only shows it again. Otherwise
         * both streams are stopped before the normal back handling.
         */
        override fun onBackPressed(): Unit? {
            return if (view?.sideMenuVisible == false) {
                view?.sideMenuVisible = true
                Unit
            } else {
                dispose()
                super.onBackPressed()
            }
        }
    }

    /**
     * Email-and-password entry on TV, reached from TvSignIn. Its activation-link button simply
     * goes back, and the base onBackPressed then restarts TvSignIn's code polling.
     */
    class SignInEmailPassword(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<TvSignInStepView>(subscriptionManager, previousStep) {

        override fun prepareView(context: Context) : TvSignInStepView {
            return TvSignInStepView(context).apply {
                onSignInWithActivationLinkPressed = {
                    this@SignInEmailPassword.onBackPressed()
                }

                onContinueButtonPressed = { email: String, password: String ->
                    authenticate(email, password)
                }

                // The view gets the manager so it can make its own calls with it.
                subscriptionManager = this@SignInEmailPassword.subscriptionManager
            }
        }
    }

    /**
     * Account creation step. It uses a TV view that loads plans itself, or a phone view without
     * them. The subscription id can be changed after construction and survives serialization. When
     * forcePurchase is true, purchase skips the check for existing store purchases.
     */
    class SignUp(subscriptionManager: SubscriptionManager, var subscriptionId: String? = null, val forcePurchase: Boolean = false, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<AbstractStepView>(subscriptionManager, previousStep) {

        override fun prepareView(context: Context) : AbstractStepView {
            val isTvDevice = Device.type == Device.Type.TV
            return if (isTvDevice) {
                TvSignUpStepView(context).apply {
                    // Same loading rule as Plans: loading is cleared once the store answers, and
                    // an empty list is an error only for non-AVOD brands.
                    showLoading()
                    onSubscriptionsAvailable { subscriptions ->
                        if (!subscriptions.isNullOrEmpty()) {
                            setupForSubscriptions(subscriptions)
                        } else if (!Branded.isAvod) {
                            showMessage(R.string.general_errors_store_unavailable_title_error_google, tvFragmentManager)
                        }
                        hideLoading()
                    }
                }
            } else {
                SignUpStepView(context)
            }.apply {
                // One handler serves both view types. On TV, both account creation and sign-in go
                // to TvSignIn without animation, and the rest of account creation happens there.
                val selectedOptionBlock: (SignUpStepView.Option) -> Unit = {
                    when (it) {
                        is SignUpStepView.Option.CreateAccount -> {
                            if (isTvDevice) {
                                goNext(SubscriptionStep.TvSignIn(subscriptionManager, this@SignUp), false)
                            } else {
                                val email = it.email
                                // AVOD brands never purchase here. A null id, whether AVOD or a
                                // free account from Plans, signs the email in through
                                // authenticate, which can lead to Activation.
                                val id = if (Branded.isAvod) null else subscriptionId
                                if (id != null) {
                                    val user = SubscriptionUser(email = email, password = it.password)

                                    AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP_REQUESTED, subscriptionId = id)

                                    if (forcePurchase) {
                                        purchase(this, user, id, true)
                                    } else {
                                        // The status value is not inspected. Any successful check
                                        // leads to a purchase attempt that first looks for
                                        // existing store purchases, and a failed check shows a
                                        // network error instead.
                                        checkSubscriptionStatus(email) {
                                            purchase(this, user, id, false)
                                        }
                                    }
                                } else {
                                    authenticate(email)
                                }
                            }
                        }
                        is SignUpStepView.Option.SignIn -> {
                            if (isTvDevice) {
                                goNext(SubscriptionStep.TvSignIn(subscriptionManager, this@SignUp), false)
                            } else {
                                val step = SubscriptionStep.SignIn(subscriptionManager, false, this@SignUp)
                                goNext(step)
                            }
                        }
                        is SignUpStepView.Option.ShowTermsAndPrivacy -> {
                            WebViewActivity.launchFor(context, Branded.termsOfServiceUrl)
                        }
                        is SignUpStepView.Option.Contact -> {
                            VHXApplication.openZendeskRequestActivityOrEmail(context)
                        }
                        is SignUpStepView.Option.Restore -> restoreSubscription()
                    }
                }

                // The apply receiver is typed AbstractStepView, so a type check is needed before
                // onSelectedOption can be assigned.
                if (this is TvSignUpStepView) {
                    onSelectedOption = selectedOptionBlock
                } else if (this is SignUpStepView) {
                    onSelectedOption = selectedOptionBlock
                }
            }
        }

        /**
         * Only subscriptionId is stored, and only when set. forcePurchase is not stored, so a
         * rebuilt SignUp always has it false.
         */
        override fun serializeData(): MutableMap<String, String> {
            return super.serializeData().apply {
                subscriptionId?.let { this["subscriptionId"] = it }
            }
        }

        /**
         * An absent key leaves the id from the constructor, which parseStep sets to null.
         */
        override fun setupWithData(data: Map<String, String>) {
            super.setupWithData(data)

            data["subscriptionId"]?.let {
                this.subscriptionId = it
            }
        }

        /**
         * The TV view may consume back itself, for example to leave an inner state. Only when its
         * onBackPressed returns false does the step go back.
         */
        override fun onBackPressed() {
            when(val fragment = view) {
                is TvSignUpStepView -> {
                    if (fragment.onBackPressed()) {
                        return
                    }
                }
            }

            super.onBackPressed()
        }
    }

    /**
     * Magic-link waiting screen. It shows the email stored in preferences and polls the status URL
     * from preferences until the link is used. Leaving needs the user to confirm, and confirming
     * stops the polling.
     */
    class Activation(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<SignInMagicLinkStepView>(subscriptionManager, previousStep) {

        override fun prepareView(context: Context) : SignInMagicLinkStepView {
            return SignInMagicLinkStepView(context).apply {
                // The view starts in the waiting state. Resending switches it to sending until
                // changeSendEmailState switches it back.
                state = SignInMagicLinkStepView.State.WAITING_EMAIL
                targetEmail = VHXApplication.preferences.subscriptionEmail
                onSelectedOption = {
                    when(it) {
                        SignInMagicLinkStepView.Option.RESEND_EMAIL -> {
                            state = SignInMagicLinkStepView.State.SENDING_EMAIL
                            // Resend reuses the stored email. A MAGIC_LINK reply on this step
                            // calls changeSendEmailState instead of pushing a new Activation.
                            authenticate(VHXApplication.preferences.subscriptionEmail)
                        }
                        SignInMagicLinkStepView.Option.OPEN_EMAIL_APP -> {
                            val intent = Intent(Intent.ACTION_MAIN)
                            intent.addCategory(Intent.CATEGORY_APP_EMAIL)

                            if (intent.resolveActivity(context.packageManager) == null) {
                                VHXApplication.showToast(R.string.subscription_sign_in_magic_link_open_email_app_error)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                        else -> {}
                    }
                }

                // Polling starts when the view is first built, and changeSendEmailState starts it
                // again after each resend.
                startCheckAuthenticationThread()
            }
        }

        /**
         * The email and status URL are read from preferences at each start, so a resend picks up
         * the current values.
         */
        private fun startCheckAuthenticationThread() {
            val email = VHXApplication.preferences.subscriptionEmail
            val user = SubscriptionUser(email = email)
            subscriptionManager.startCheckingAuthenticationStatus(user, VHXApplication.preferences.statusUrl) { authenticated ->
                if (authenticated) {
                    // Sign-ups skip the AUTHENTICATION event, so only sign-ins are counted as
                    // authentications.
                    if (previousStep !is SubscriptionStep.SignUp) {
AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)
                    }
                    // Success is created with no previous step, so the chain ends there. Checking
                    // stops right after navigation is requested.
                    goNext(SubscriptionStep.Success(subscriptionManager))
                    subscriptionManager.stopCheckingAuthentication()
                }
            }
        }

        /**
         * After 2000 ms the view returns from sending to waiting. Polling restarts immediately,
         * without waiting for the delay.
         */
        internal fun changeSendEmailState() {
            view?.postDelayed({
                view?.state = SignInMagicLinkStepView.State.WAITING_EMAIL
            }, 2000)
            startCheckAuthenticationThread()
        }

        /**
         * With no previous step, confirming ends the flow; otherwise it goes back. In both cases
         * status checking is stopped first.
         */
        override fun onBackPressed() {
            promptForCancelConfirmation {
                subscriptionManager.stopCheckingAuthentication()
                if (previousStep == null) super.finish() else super.onBackPressed()
            }
        }

        /**
         * Finishing also needs the leave confirmation. It calls the base finish directly, so the
         * confirm action does not show this dialog a second time.
         */
        override fun finish() {
            promptForCancelConfirmation {
                subscriptionManager.stopCheckingAuthentication()
                super.finish()
            }
        }

        /**
         * Cancelling or tapping the negative button does nothing, so the step stays as it is and
         * polling continues.
         */
        private fun promptForCancelConfirmation(action: () -> Unit) : AlertDialog {
            return AlertDialog.Builder(context, R.style.ThemedDialog)
                .setTitle(R.string.subscription_sign_in_dialog_leave_title_text)
                .setMessage(R.string.subscription_sign_in_dialog_leave_message_text)
                .setPositiveButton(R.string.subscription_sign_in_dialog_leave_button) { _, _ ->
                    action()
                }
                .setCancelable(true)
                .setNegativeButton(R.string.general_cancel_button, null)
                .show()
        }
    }

    /**
     * Final step shown after sign-in or purchase. On TV it waits for the start-watching button; on
     * other devices it closes itself after a delay.
     */
    class Success(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<SuccessStepView>(subscriptionManager, previousStep) {

        companion object {

            /**
             * Milliseconds the success message stays on screen on non-TV devices before the flow
             * ends.
             */
            private const val SUCCESS_MESSAGE_INTERVAL = 3000L
        }

        /**
         * Being final makes back end the flow instead of returning to the sign-in or purchase
         * step.
         */
        override val isFinalStep: Boolean
            get() = true

        override fun prepareView(context: Context) : SuccessStepView {
            return SuccessStepView(context).apply {
                if (Device.type == Device.Type.TV) {
                    onStartWatchingButtonPressed = {
                        finish()
                    }
                } else {
                    // The delayed finish is posted on the view, so it runs on the main thread 3000
                    // ms after the view is built.
                    postDelayed({
                        finish()
                    }, SUCCESS_MESSAGE_INTERVAL)
                }
            }
        }

        /**
         * On phones, resuming ends the flow at once, even if the delayed finish has not fired yet.
         */
        override fun onResume() {
            super.onResume()

            if (Device.Type.PHONE == Device.type) {
                finish()
            }
        }
    }

    /**
     * Ends the flow straight away. It sends the welcome-gate analytics and shows no screen.
     */
    class Browse(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<AbstractStepView>(subscriptionManager, previousStep) {

        override val isFinalStep: Boolean
            get() = true

        override fun prepareView(context: Context): AbstractStepView? {
            AnalyticsClient.onView(AnalyticsClient.View.WELCOME_GATE)
            AnalyticsClient.sendEvent(AnalyticsClient.Event.WELCOME_BROWSE)

            // Finish is called while the view is still being built. Since null is returned and not
            // cached, any later view access repeats the analytics and the finish.
            finish()

            return null
        }
    }

    /**
     * Ends the flow as soon as its view is requested. The target server URI is kept on the step
     * for whoever receives it; this file never reads it.
     */
    class SwitchAPIEndpoint(subscriptionManager: SubscriptionManager, val targetServerURI: String, previousStep: SubscriptionStep<out AbstractStepView>? = null) : SubscriptionStep<AbstractStepView>(subscriptionManager, previousStep) {
        override val isFinalStep: Boolean
            get() = true

        override fun prepareView(context: Context): AbstractStepView? {
            finish()

            return null
        }
    }

    /**
     * JSON form of a step chain: the step's KClass string, its serializeData map, and the previous
     * step in the same form, nested one inside another.
     */
    internal class SerializedStep(val type: String, val data: Map<String, String>, private val previousStep: SerializedStep?) {

        @Suppress("UNCHECKED_CAST")
        fun parseStep(subscriptionManager: SubscriptionManager) : SubscriptionStep<AbstractStepView>? {
            return when (type) {
                // The type strings come from KClass.toString on the concrete step class, the same
                // form that from writes, so they match only while the class names stay the same.
                Start::class.toString() -> {
                    SubscriptionStep.Start(subscriptionManager)
                }
                Plans::class.toString() -> {
                    SubscriptionStep.Plans(subscriptionManager, previousStep?.parseStep(subscriptionManager))
                }
                SignUp::class.toString() -> {
                    SubscriptionStep.SignUp(subscriptionManager, null, false, previousStep?.parseStep(subscriptionManager))
                }
                SignIn::class.toString() -> {
                    SubscriptionStep.SignIn(subscriptionManager, false, previousStep?.parseStep(subscriptionManager))
                }
                SignInPassword::class.toString() -> {
                    // The email is not part of the serialized data; the step takes it from
                    // preferences as they are at rebuild time.
                    val email = VHXApplication.preferences.subscriptionEmail
                    SubscriptionStep.SignInPassword(subscriptionManager, email, previousStep?.parseStep(subscriptionManager))
                }
                Activation::class.toString() -> {
                    SubscriptionStep.Activation(subscriptionManager, previousStep?.parseStep(subscriptionManager))
                }
                else -> {
                    null
                }
            }?.apply {
                // Applied after construction, so values like SignUp's subscriptionId replace the
                // defaults passed above.
                setupWithData(data)
            } as SubscriptionStep<AbstractStepView>?
        }

        /**
         * Gson writes the fields type, data and previousStep, so the whole chain is nested in one
         * JSON string.
         */
        val jsonValue: String
            get() = Gson().toJson(this)

        companion object {

            // Recurses through previousStep until a step has none. A chain of n steps therefore
            // gives n nested SerializedStep objects.
            fun from(subscriptionStep: SubscriptionStep<out AbstractStepView>) : SerializedStep {
                val type: String = subscriptionStep::class.toString()
                val data: Map<String, String> = subscriptionStep.serializeData()
                val previousStep: SerializedStep? = subscriptionStep.previousStep?.let { SerializedStep.from(it) }
                return SerializedStep(type, data, previousStep)
            }

            // Lets callers pass a KClass; it is turned into the Java class that Gson needs.
            private fun <T: Any> Gson.fromJson(jsonString: String, type: KClass<T>) : T = fromJson(jsonString, type.java)

            // Reverse of jsonValue. Call parseStep on the result to get live steps bound to a
            // SubscriptionManager.
            fun fromJson(json: String) : SerializedStep = Gson().fromJson(json, SerializedStep::class)
        }
    }

}
