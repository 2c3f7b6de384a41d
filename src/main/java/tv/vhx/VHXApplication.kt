package tv.vhx

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import tv.vhx.support.ContactSupportActivity
import tv.vhx.util.Preferences

class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = Preferences(this)
    }

    companion object {
        private const val API_BASE_URL_PROPERTY = "vhx.api.base.url"

        lateinit var instance: VHXApplication
            private set

        lateinit var preferences: Preferences
            private set

        /**
         * The API server: the setting in resources, unless a run or test points it elsewhere.
         */
        val apiBaseUrl: String
            get() = System.getProperty(API_BASE_URL_PROPERTY) ?: instance.getString(R.string.api_base_url)

        fun showToast(@StringRes resId: Int) {
            Toast.makeText(instance, resId, Toast.LENGTH_SHORT).show()
        }

        fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(instance, resId)

        /**
         * Any server other than the configured one counts as a QA server.
         */
        fun isUsingQaServer(): Boolean = apiBaseUrl != instance.getString(R.string.api_base_url)

        /**
         * Opens the support form, or an email to the brand's support address when no support desk is
         * configured.
         */
        fun openZendeskRequestActivityOrEmail(context: Context) {
            val intent = if (context.getString(R.string.zendesk_url).isNotEmpty()) {
                Intent(context, ContactSupportActivity::class.java)
            } else {
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.branded_support_email)))
            }
            context.startActivity(intent)
        }
    }
}
