/*
 * Reports whether the active network is connected, asking the system connectivity service on every
 * read.
 */
package tv.vhx.util.download

import android.content.Context
import android.net.ConnectivityManager
import tv.vhx.VHXApplication

object ConnectivityHelper {

    @Suppress("DEPRECATION")
    val hasNetworkAccess: Boolean
        get() {
            val manager = VHXApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network gives null, which is not equal to true, so the result is false.
            return manager.activeNetworkInfo?.isConnected == true
        }
}
