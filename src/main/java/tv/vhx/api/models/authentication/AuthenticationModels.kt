package tv.vhx.api.models.authentication

/**
 * The header key that carries the user id.
 */
const val USER_ID_HEADER_KEY = "X-User-Id"
