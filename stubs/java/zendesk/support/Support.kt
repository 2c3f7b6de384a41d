package zendesk.support

import android.os.Handler
import android.os.Looper
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import zendesk.core.Zendesk

/**
 * Stand-in for the Zendesk Support SDK (zendesk.support), which is not served: instead of sending a
 * request to the desk it checks it, records it in [requests] and answers on the main thread.
 */
enum class Support {
    INSTANCE;

    /** The Zendesk given to init; null until then. */
    var zendesk: Zendesk? = null
        private set

    /** Every request created, oldest first. */
    val requests = mutableListOf<Request>()

    fun init(zendesk: Zendesk) {
        this.zendesk = zendesk
    }

    fun provider(): ProviderStore? = if (zendesk == null) null else ProviderStore()
}

class ProviderStore internal constructor() {
    fun requestProvider(): RequestProvider? = RequestProvider()
}

class RequestProvider internal constructor() {

    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>?) {
        val zendesk = Support.INSTANCE.zendesk
        val identity = zendesk?.identity
        val mainThread = Handler(Looper.getMainLooper())
        when {
            zendesk?.isInitialized != true ->
                mainThread.post { callback?.onError(ErrorResponse("Zendesk is not initialised")) }
            identity == null -> mainThread.post { callback?.onError(ErrorResponse("No identity set")) }
            else -> {
                val created = Request(
                    Support.INSTANCE.requests.size + 1L, request.subject, request.description,
                    request.customFields, request.tags, identity.name, identity.email
                )
                Support.INSTANCE.requests.add(created)
                mainThread.post { callback?.onSuccess(created) }
            }
        }
    }
}

/** A request to create: what the form fills in. */
class CreateRequest {
    var subject: String? = null
    var description: String? = null
    var customFields: List<CustomField> = emptyList()
    var tags: List<String> = emptyList()
}

class CustomField(val id: Long, val value: Any?)

/** A created request, with the name and email of the identity that made it. */
class Request(
    val id: Long,
    val subject: String?,
    val description: String?,
    val customFields: List<CustomField>,
    val tags: List<String>,
    val requesterName: String?,
    val requesterEmail: String?
)
