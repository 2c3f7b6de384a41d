package tv.vhx.api.client

import android.os.Handler
import android.os.Looper

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.ActivationCode
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.video.Video

/**
 * The HTTP API at VHXApplication.apiBaseUrl, read each time a client is made.
 */
object VimeoOTTApiClient {

    private var retrofit: Retrofit? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Calls that need no signed-in user; the stored token is still sent when there is one.
     */
    val publicApi: PublicApi
        get() = create(PublicApi::class.java)

    interface PublicApi {
        @POST("oauth/codes")
        fun getAuthenticationCode(): Single<ActivationCode>

        /**
         * Fails until the code has been activated on the web.
         */
        @GET("oauth/token")
        fun fetchOAuthToken(@Query("code") code: String): Single<OAuthToken>

        @GET("videos/{id}")
        fun getVideo(@Path("id") id: Long): Single<Video>
    }

    /**
     * The Retrofit is made again when the base URL setting has changed. Callbacks run on the
     * main thread, Rx calls on the io scheduler.
     */
    @Synchronized
    fun <T> create(service: Class<T>): T {
        val baseUrl = VHXApplication.apiBaseUrl
        val current = retrofit?.takeIf { it.baseUrl().toString() == baseUrl } ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor(::authorize).build())
            .callbackExecutor { mainHandler.post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
        retrofit = current
        return current.create(service)
    }

    /**
     * Adds the stored token as a bearer header.
     */
    private fun authorize(chain: Interceptor.Chain) = chain.proceed(
        VHXApplication.preferences.privateOAuthToken?.let {
            chain.request().newBuilder().header("Authorization", "Bearer ${it.accessToken}").build()
        } ?: chain.request()
    )
}
