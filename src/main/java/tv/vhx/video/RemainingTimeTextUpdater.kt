/*
 * On each call, rewrites the continuous-playback popup's description with the remaining time. The
 * fixed message is followed by the remaining-time text in strong tags, and the result goes through
 * toHtml.
 */
package tv.vhx.video

import com.vimeo.player.controls.ContinuousPopupView
import tv.vhx.R
import tv.vhx.extension.toHtml

class RemainingTimeTextUpdater(private val owner: VimeoControlsListenerAction, private val popupView: ContinuousPopupView): (Int) -> Unit {

    override fun invoke(remainingTime: Int) {
        owner.fragment.activity?.apply {
            val continuousPlaybackMessageText: String = resources.getString(R.string.video_player_continuous_playback_message_text)

            // Only exactly 1 uses the singular string; 0, negatives and larger values use the
            // plural one.
            val remainingTimeText: String = if (remainingTime == 1) {
                String.format(resources.getString(R.string.video_player_continuous_playback_remaining_time_text), remainingTime.toString())
            } else {
                String.format(resources.getString(R.string.video_player_continuous_playback_remaining_time_plural_text), remainingTime.toString())
            }

            popupView.descriptionTextView.text = "$continuousPlaybackMessageText <strong>$remainingTimeText</strong>".toHtml()
        }
    }

}
