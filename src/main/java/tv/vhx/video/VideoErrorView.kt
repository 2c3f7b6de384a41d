package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The player's error: a message for the error type and a retry button. It takes the taps meant for
 * the player under it.
 */
class VideoErrorView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    enum class ErrorType(@StringRes val message: Int) {
        GENERIC(R.string.video_error_generic_text),
        TIMEOUT(R.string.video_error_timeout_text)
    }

    private val messageView = TextView(context).also { addView(it) }

    val retryButton = Button(context).apply { setText(R.string.video_error_retry_button) }.also { addView(it) }

    var errorType = ErrorType.GENERIC
        set(value) {
            field = value
            messageView.setText(value.message)
        }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        errorType = ErrorType.GENERIC
    }
}
