package tv.vhx.api.models.authentication

/**
 * A code the user enters on the web to sign this device in.
 */
data class ActivationCode(val code: String)
