package tv.vhx.host

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import tv.vhx.api.models.authentication.USER_ID_HEADER_KEY

/**
 * Stands in for the app's HTTP API server (accounts, sign-in, magic links, purchases, activation
 * codes, videos): a MockWebServer on 127.0.0.1 answering from its own state. start() points the
 * app at it through the system property vhx.api.base.url; shutdown() clears it. A run or test
 * plays the person on the web with confirmMagicLink and activateCode.
 */
class ApiServer {

    class Account(val id: Long, val email: String, var password: String?, var name: String?, var subscriptionStatus: String?)

    private class MagicLink(val email: String, var confirmed: Boolean = false)

    private val server = MockWebServer()
    private val gson = Gson()
    val accounts = mutableMapOf<String, Account>()
    private val emailsByToken = mutableMapOf<String, String>()
    private val emailsByPurchaseToken = mutableMapOf<String, String>()
    private val magicLinks = mutableMapOf<String, MagicLink>()
    /** Activation codes and the email each was activated for (null until then). */
    private val codes = mutableMapOf<String, String?>()
    /** Video JSON by id, answered at GET videos/{id}. */
    val videos: MutableMap<Long, String> = mutableMapOf()

    fun start(): ApiServer {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty(PROPERTY, server.url("/").toString())
        return this
    }

    fun shutdown() {
        System.clearProperty(PROPERTY)
        server.shutdown()
    }

    @Synchronized
    fun addAccount(email: String, password: String? = null, name: String? = null, subscriptionStatus: String? = "active") =
        Account(accounts.size + 1L, email, password, name, subscriptionStatus).also { accounts[email] = it }

    /** Follows the latest magic link sent to email; false when none was sent. */
    @Synchronized
    fun confirmMagicLink(email: String) =
        magicLinks.values.lastOrNull { it.email == email }?.also { it.confirmed = true } != null

    /** Enters code on the web as the account of email; false for an unknown code. */
    @Synchronized
    fun activateCode(code: String, email: String): Boolean {
        if (!codes.containsKey(code)) return false
        codes[code] = email
        return true
    }

    @Synchronized
    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments()
        // Customer calls are under brands/{id}/.
        val route = (if (path[0] == "brands") path.drop(2) else path).joinToString("/")
        val query = { name: String -> request.requestUrl!!.queryParameter(name) }
        val body = request.body.readUtf8().let { if (it.isEmpty()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        val signedIn = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { emailsByToken[it] }
        return when {
            route == "customers/authenticate" -> authenticate(body, path)
            route == "customers/account" || route == "customers/subscription" -> {
                // Without an email, the signed-in user's account.
                val email = query("email") ?: signedIn ?: return reply(401)
                accounts[email]?.let { reply(200, user(it)) } ?: reply(404)
            }
            route == "customers/purchase" -> purchase(body, signedIn)
            route == "customers/restore" ->
                emailsByPurchaseToken[body.string("billing", "purchase_token")]?.let { customer(accounts.getValue(it)) } ?: reply(404)
            route.startsWith("magic_links/") -> {
                val link = magicLinks[route.substringAfter("/")]
                when {
                    link == null || link.email != body.string("email") -> reply(404)
                    link.confirmed -> reply(200, token(link.email))
                    else -> reply(204)
                }
            }
            route == "oauth/codes" -> {
                val code = (1..6).map { CODE_CHARS.random() }.joinToString("")
                codes[code] = null
                reply(200, mapOf("code" to code))
            }
            route == "oauth/token" -> {
                val code = query("code") ?: ""
                when {
                    !codes.containsKey(code) -> reply(404)
                    codes[code] == null -> reply(401, mapOf("error" to "authorization_pending"))
                    else -> reply(200, token(codes.getValue(code)!!))
                }
            }
            route.startsWith("videos/") -> route.substringAfter("/").toLongOrNull()?.let { videos[it] }?.let { MockResponse().setBody(it) } ?: reply(404)
            else -> reply(404)
        }
    }

    /**
     * Without a password, or for an account that has none (405), a magic link; an unknown email
     * with a password is 404, a wrong password 401.
     */
    private fun authenticate(body: JsonObject, path: List<String>): MockResponse {
        val email = body.string("email")!!
        val password = body.string("password")
        val account = accounts[email]
        return when {
            password == null || account?.password == null && account != null -> {
                val id = "link${magicLinks.size + 1}"
                magicLinks[id] = MagicLink(email)
                val user = user(account ?: addAccount(email, subscriptionStatus = null))
                val result = mapOf("status_url" to "/brands/${path[1]}/magic_links/$id")
                reply(if (password == null) 200 else 405, mapOf("user" to user, "result" to result))
            }
            account == null -> reply(404)
            account.password != password -> reply(401)
            else -> reply(200, mapOf("user" to user(account), "result" to mapOf("oauth_token" to token(email))))
                .addHeader(USER_ID_HEADER_KEY, account.id)
        }
    }

    /**
     * With billing, an active subscription recorded by purchase token; without, a free account.
     * An existing account needs its password, unless its customer is the one signed in.
     */
    private fun purchase(body: JsonObject, signedIn: String?): MockResponse {
        val email = body.string("user", "email") ?: return reply(400)
        val password = body.string("user", "password")
        val purchaseToken = body.string("billing", "purchase_token")
        val account = accounts[email] ?: addAccount(email, password, body.string("user", "name"), null)
        if (account.password != null && account.password != password && signedIn != email) return reply(401)
        account.subscriptionStatus = if (purchaseToken != null) "active" else account.subscriptionStatus ?: "free"
        purchaseToken?.let { emailsByPurchaseToken[it] = email }
        return customer(account)
    }

    private fun customer(account: Account) =
        reply(200, mapOf("oauth_token" to token(account.email), "name" to account.name, "email" to account.email))
            .addHeader(USER_ID_HEADER_KEY, account.id)

    private fun user(account: Account) =
        mapOf("email" to account.email, "name" to account.name, "subscription_status" to account.subscriptionStatus)

    private fun token(email: String): Map<String, String> {
        val token = "token${emailsByToken.size + 1}"
        emailsByToken[token] = email
        return mapOf("access_token" to token)
    }

    private fun reply(code: Int, json: Any? = null) =
        MockResponse().setResponseCode(code).apply { json?.let { setBody(gson.toJson(it)) } }

    private fun JsonObject.string(vararg keys: String): String? {
        var element: com.google.gson.JsonElement = this
        for (key in keys) {
            element = (element as? JsonObject)?.get(key)?.takeUnless { it.isJsonNull } ?: return null
        }
        return element.asString
    }

    companion object {
        const val PROPERTY = "vhx.api.base.url"
        private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
