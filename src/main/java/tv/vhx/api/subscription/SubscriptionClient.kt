/*
 * Wraps the brand's customer endpoints. Every call fills in brandId and gets the Retrofit service
 * through VimeoOTTApiClient.create. Most calls enqueue a Call, and deliver turns its outcome into
 * a RequestResult. The email-optional status check returns an Rx Single instead.
 */
package tv.vhx.api.subscription

import android.content.Context

import com.google.gson.Gson

import io.reactivex.Single

import okhttp3.Headers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.User
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase

/**
 * The brand's customer calls of the HTTP API. Callbacks run on the main thread.
 */
class SubscriptionClient(context: Context, private val brandId: Int) {

    /**
     * Made on each access, so a changed base URL takes effect on the next call; create reuses its
     * Retrofit while the URL is unchanged.
     */
    private val service: Service
        get() = VimeoOTTApiClient.create(Service::class.java)

    internal interface Service {
        @POST("brands/{brand}/customers/authenticate")
        fun authenticate(@Path("brand") brand: Int, @Body authentication: SubscriptionAuthentication): Call<AuthenticationResponse>

        // A null email leaves the query parameter out, so the server answers for the bearer
        // token's user.
        @GET("brands/{brand}/customers/subscription")
        fun subscriptionStatus(@Path("brand") brand: Int, @Query("email") email: String?): Single<User>

        // The same endpoint as subscriptionStatus, as a Call so that deliver can wrap it.
        @GET("brands/{brand}/customers/subscription")
        fun subscriptionStatusCall(@Path("brand") brand: Int, @Query("email") email: String): Call<User>

        @GET("brands/{brand}/customers/account")
        fun accountStatus(@Path("brand") brand: Int, @Query("email") email: String): Call<User>

        @POST("brands/{brand}/customers/purchase")
        fun purchase(@Path("brand") brand: Int, @Body purchase: SubscriptionPurchase): Call<CustomerWithOAuth>

        @POST("brands/{brand}/customers/restore")
        fun findCustomer(@Path("brand") brand: Int, @Body purchase: SubscriptionPurchase): Call<CustomerWithOAuth>

        // @Url takes statusURI in place of a relative path: an absolute URI is sent to its own
        // host, and a relative one resolves against the base URL.
        @POST
        fun authenticationStatus(@Url statusURI: String, @Body authentication: SubscriptionAuthentication): Call<OAuthToken>
    }

    /**
     * headers is null only for NetworkError, which has no HTTP reply.
     */
    sealed class RequestResult<T>(val headers: Headers? = null) {
        class Success<T>(val value: T?, headers: Headers) : RequestResult<T>(headers)
        class Failed<T>(val error: RequestError, headers: Headers) : RequestResult<T>(headers)
        class NetworkError<T> : RequestResult<T>()
    }

    /**
     * An HTTP error reply.
     */
    class RequestError(val response: Response<*>?) {
        /**
         * Reads the error body with a new Gson into type. The result is null when there is no
         * response or no error body. OkHttp lets the body stream be read only once.
         */
        fun <T> bodyAs(type: Class<T>): T? = response?.errorBody()?.charStream()?.let { Gson().fromJson(it, type) }
    }

    fun authenticate(authentication: SubscriptionAuthentication, callback: (RequestResult<AuthenticationResponse>) -> Unit) =
        service.authenticate(brandId, authentication).deliver(callback)

    /**
     * Without an email, the status of the signed-in user.
     */
    fun checkSubscriptionStatus(email: String? = null): Single<User> = service.subscriptionStatus(brandId, email)

    /**
     * Unlike the Single overload, the email is required and the outcome arrives as a
     * RequestResult.
     */
    fun checkSubscriptionStatus(email: String, callback: (RequestResult<User>) -> Unit) =
        service.subscriptionStatusCall(brandId, email).deliver(callback)

    fun checkAccountStatus(email: String, callback: (RequestResult<User>) -> Unit) =
        service.accountStatus(brandId, email).deliver(callback)

    fun purchase(purchase: SubscriptionPurchase, callback: (RequestResult<CustomerWithOAuth>) -> Unit) =
        service.purchase(brandId, purchase).deliver(callback)

    fun findCustomerByBilling(purchase: SubscriptionPurchase, callback: (RequestResult<CustomerWithOAuth>) -> Unit) =
        service.findCustomer(brandId, purchase).deliver(callback)

    /**
     * Answers a token once the magic link at statusURI has been confirmed, and no content until then.
     */
    fun checkAuthenticationStatus(authentication: SubscriptionAuthentication, statusURI: String, callback: (RequestResult<OAuthToken>) -> Unit) =
        service.authenticationStatus(statusURI, authentication).deliver(callback)

    /**
     * Every enqueued call ends in exactly one callback, with either Success, Failed or
     * NetworkError.
     */
    private fun <T> Call<T>.deliver(callback: (RequestResult<T>) -> Unit) = enqueue(object : Callback<T> {
        // isSuccessful means a 2xx code. For example, a 204 gives Success with a null value, while
        // a 401 gives Failed holding the raw response for bodyAs.
        override fun onResponse(call: Call<T>, response: Response<T>) = callback(
            if (response.isSuccessful) RequestResult.Success(response.body(), response.headers())
            else RequestResult.Failed(RequestError(response), response.headers())
        )

        // Transport errors and cancellations both become NetworkError, and the throwable is
        // dropped.
        override fun onFailure(call: Call<T>, t: Throwable) = callback(RequestResult.NetworkError())
    })
}
