/*
 * Disables the tapped-on view on each click, posts a task to re-enable it after delayMillis, and
 * forwards the click to the fragment.
 */
package tv.vhx.video

import android.view.View

class DelayedEnableClickListener(private val clickableView: View,
                                 private val delayMillis: Long,
                                 private val fragment: VideoDetailFragment): View.OnClickListener {
    override fun onClick(view: View) {
        clickableView.isEnabled = false
        clickableView.postDelayed({
            clickableView.isEnabled = true
        }, delayMillis)
        fragment.onPlayerContainerClicked()
    }
}
