package com.zendesk.service

/** Stand-in for the Zendesk SDK's callback (com.zendesk.service), answered on the main thread. */
abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)
    abstract fun onError(error: ErrorResponse?)
}

/** Stand-in for the Zendesk SDK's error: why a call failed. */
class ErrorResponse(val reason: String)
