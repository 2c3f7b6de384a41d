/*
 * Reads the brand's settings from the application's resources on every access, with nothing
 * cached, so the application instance must exist before any property is read. Ids and trial
 * lengths are integers, names, ids and urls are strings, and feature switches are booleans. The
 * forgotten-password url is built by formatting a resource string with the encoded email.
 */
package tv.vhx.util

import android.net.Uri
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, from res/values/brand.xml.
 */
object Branded {

    /**
     * A getter, not a stored value: each read asks the running application for its resources
     * again.
     */
    private val resources get() = VHXApplication.instance.resources

    val id: Int get() = resources.getInteger(R.integer.branded_id)
    val siteId: Int get() = resources.getInteger(R.integer.branded_site_id)
    val name: String get() = resources.getString(R.string.branded_name)
    val clientId: String get() = resources.getString(R.string.branded_client_id)
    val clientSecret: String get() = resources.getString(R.string.branded_client_secret)
    val monthlySubscriptionId: String get() = resources.getString(R.string.branded_monthly_subscription_id)
    val yearlySubscriptionId: String get() = resources.getString(R.string.branded_yearly_subscription_id)
    val isAvod: Boolean get() = resources.getBoolean(R.bool.branded_is_avod)
    val hasFreeTrial: Boolean get() = resources.getBoolean(R.bool.branded_has_free_trial)
    val signInOnly: Boolean get() = resources.getBoolean(R.bool.branded_sign_in_only)
    val hasRestoreButton: Boolean get() = resources.getBoolean(R.bool.branded_has_restore_button)
    val hasPassword: Boolean get() = resources.getBoolean(R.bool.branded_has_password)

    /** Free trial lengths, in days. */
    val svodMonthlyFreeTrialLength: Int get() = resources.getInteger(R.integer.branded_svod_monthly_free_trial_length)
    val svodYearlyFreeTrialLength: Int get() = resources.getInteger(R.integer.branded_svod_yearly_free_trial_length)

    val termsOfServiceUrl: String get() = resources.getString(R.string.branded_terms_of_service_url)

    fun forgotPasswordUrlForEmail(email: String): String =
        resources.getString(R.string.branded_forgot_password_url, Uri.encode(email))
}
