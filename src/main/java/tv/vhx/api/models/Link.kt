package tv.vhx.api.models

/**
 * A link of an API object's "_links".
 */
data class Link(var href: String? = null)
