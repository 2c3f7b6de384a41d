package tv.vhx.video

/**
 * Runs when a started playback has not begun in time: shows the timeout error, whose retry reloads.
 */
class StartPlaybackTimeoutRunnable(private val retryAction: PlayerRetryAction): Runnable {

    override fun run() {
        retryAction.fragment.isLoadingVideo = false
        retryAction.fragment.hideVideoWrapper()
        retryAction.fragment.showErrorMessage(VideoErrorView.ErrorType.TIMEOUT)
    }

}
