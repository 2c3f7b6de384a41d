/*
 * Tells phones from TVs by the current UI mode of the application's resources.
 */
package tv.vhx.util

import android.content.res.Configuration
import tv.vhx.VHXApplication

object Device {

    enum class Type { PHONE, TV }

    /**
     * TV when the configuration's UI mode is television.
     */
    val type: Type
        get() {
            // The mask keeps only the type bits and drops the night-mode bits that share the
            // field.
            val uiMode = VHXApplication.instance.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
            return if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) Type.TV else Type.PHONE
        }
}
