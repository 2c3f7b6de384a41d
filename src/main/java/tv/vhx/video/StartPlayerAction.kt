package tv.vhx.video

import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.video.playback.VHXPlayerService

/**
 * Loads the video again (its cast and crew may have changed), then plays its file and arms the start timeout.
 */
class StartPlayerAction(val fragment: VideoDetailFragment): () -> Unit {

    override fun invoke() {
        fragment.isLoadingVideo = true
        fragment.disposables.add(VHXPlayerService.loadVideo(fragment.videoId)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(CastAndCrewUpdater(fragment))
            .map(VHXPlayerService::playbackInfo)
            .subscribe({ playbackInfo ->
                fragment.player?.loadVideo(playbackInfo)
                fragment.player?.startPlayback()
                fragment.timeoutHandler.postDelayed(StartPlaybackTimeoutRunnable(fragment.retryAction), fragment.startPlaybackTimeout)
            }, PlayerErrorHandler(this)))
    }

}
