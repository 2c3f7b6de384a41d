package com.vimeo.player.controls

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Stand-in for the video player controls' continuous-playback popup, which counts down to the next
 * video: the library calls [countDown] each second; here a test does.
 */
class ContinuousPopupView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val descriptionTextView = TextView(context).also { addView(it) }

    var onCountDown: ((Int) -> Unit)? = null

    fun countDown(remainingTime: Int) {
        visibility = VISIBLE
        onCountDown?.invoke(remainingTime)
    }
}
