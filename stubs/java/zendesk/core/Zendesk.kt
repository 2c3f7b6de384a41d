package zendesk.core

import android.content.Context

/**
 * Stand-in for the Zendesk Core SDK (zendesk.core), which is not served: the singleton keeps what
 * init and setIdentity were given; zendesk.support reads it when a request is created.
 */
enum class Zendesk {
    INSTANCE;

    var url: String? = null
        private set
    var appId: String? = null
        private set
    var clientId: String? = null
        private set
    var identity: AnonymousIdentity? = null
        private set

    /** Like the SDK, blank settings leave it uninitialised. */
    val isInitialized: Boolean
        get() = listOf(url, appId, clientId).none { it.isNullOrBlank() }

    fun init(context: Context, url: String, appId: String, clientId: String) {
        this.url = url
        this.appId = appId
        this.clientId = clientId
    }

    fun setIdentity(identity: AnonymousIdentity) {
        this.identity = identity
    }
}

/** Stand-in for the SDK's anonymous identity: the requester's name and email. */
class AnonymousIdentity private constructor(val name: String?, val email: String?) {

    class Builder {
        private var name: String? = null
        private var email: String? = null

        fun withEmailIdentifier(email: String?) = apply { this.email = email }
        fun withNameIdentifier(name: String?) = apply { this.name = name }
        fun build() = AnonymousIdentity(name, email)
    }
}
