package tv.vhx.video

import tv.vhx.extension.fadeIn

/**
 * Posted once the video wrapper has faded out: brings the thumbnail back under the play button.
 */
class VideoWrapperHideRunnable(private val owner: PlayerErrorHandler): Runnable {

    override fun run() {
        owner.owner.fragment.video_thumbnail?.fadeIn()
    }

}
