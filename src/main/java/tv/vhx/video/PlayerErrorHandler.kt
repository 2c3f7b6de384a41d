/*
 * Reacts to a playback error by taking the first exception of a CompositeException and then
 * branching. A missing file hides the video wrapper and shows the play button. A missing video
 * shows a toast and goes back. Other errors show an error message unless loading was cancelled.
 * Every path except the early return for a removing fragment clears isLoadingVideo.
 */
package tv.vhx.video

import io.reactivex.exceptions.CompositeException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.FADE_DURATION
import tv.vhx.video.playback.VHXPlayerService

class PlayerErrorHandler(val owner: StartPlayerAction): (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        // A CompositeException with an empty list falls back to the throwable itself.
        val error: Throwable = (throwable as? CompositeException)?.exceptions?.getOrNull(0) ?: throwable

        if (error == VHXPlayerService.Reason.FileNotFound) {
            owner.fragment.video_wrapper?.postDelayed(VideoWrapperHideRunnable(this), FADE_DURATION)
            owner.fragment.hideVideoWrapper()
            owner.fragment.showPlayButton()
        } else if (error == VHXPlayerService.Reason.VideoNotFound) {
            VHXApplication.showToast(R.string.video_player_playback_generic_message_error)

            owner.fragment.activity?.onBackPressed()
        } else if (!owner.fragment.cancelLoading) {
            /**
             * Return if this fragment is being removed.
             */
            if (owner.fragment.isRemoving) return

            owner.fragment.hideVideoWrapper()
            owner.fragment.showErrorMessage()
        }

        owner.fragment.isLoadingVideo = false
    }

}
