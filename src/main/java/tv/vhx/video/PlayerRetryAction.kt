package tv.vhx.video

class PlayerRetryAction(val fragment: VideoDetailFragment): () -> Unit {

    override fun invoke() {
        fragment.hideErrorMessage()

        // A timeout error forces a full reload, even if the player started or has a URL.
        val startOfVideo: Boolean = fragment.video_error_view?.errorType == VideoErrorView.ErrorType.TIMEOUT

        // If the user is connected to a chromecast, disconnect from the chromecast.
        if (fragment.isConnectedToChromecast()) {
            fragment.castManager?.disconnect()
        } else if (!fragment.started && !startOfVideo) { // If the video hasn't been started, start it.
            fragment.startPlayer()
        } else if (fragment.player?.playbackInfo?.url == null || startOfVideo) { // If there's no playback URL or loading timed out, reload the video.
            // Cleared so the reload below is treated as a fresh start.
            fragment.started = false

            fragment.player?.playbackInfo?.let { playbackInfo ->
                fragment.player?.loadVideo(playbackInfo)
                fragment.player?.startPlayback()

                // Re-arms the start timeout with this same action, so another timeout retries
                // again.
                fragment.timeoutHandler.postDelayed(StartPlaybackTimeoutRunnable(this), fragment.startPlaybackTimeout)
            }
        } else {
            fragment.player?.retry()
        }
    }
}
