/*
 * Accepts a password only when it has six or more characters; null fails.
 */
package tv.vhx.api.models.subscription

object Password {

    private const val MIN_LENGTH = 6

    fun isValidPassword(password: String?): Boolean = (password?.length ?: 0) >= MIN_LENGTH
}
