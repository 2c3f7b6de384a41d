package tv.vhx.video

import com.vimeo.player.controls.ContinuousPopupView

/**
 * Writes the continuous-playback countdown into the controls' popup.
 */
class VimeoControlsListenerAction(val fragment: VideoDetailFragment): (ContinuousPopupView) -> Unit {

    override fun invoke(popupView: ContinuousPopupView) {
        popupView.onCountDown = RemainingTimeTextUpdater(this, popupView)
    }

}
