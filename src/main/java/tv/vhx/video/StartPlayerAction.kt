package tv.vhx.video

import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.video.playback.VHXPlayerService

/**
 * Loads the video again (its cast and crew may have changed), then plays its file and arms the start timeout.
 */
class StartPlayerAction(val owner: VideoDetailFragment): () -> Unit {

    override fun invoke() {
        owner.isLoadingVideo = true
        owner.disposables.add(VHXPlayerService.loadVideo(owner.videoId)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess(CastAndCrewUpdater(owner))
            .map(VHXPlayerService::playbackInfo)
            .subscribe({ playbackInfo ->
                owner.player?.loadVideo(playbackInfo)
                owner.player?.startPlayback()
                owner.timeoutHandler.postDelayed(StartPlaybackTimeoutRunnable(owner.retryAction), owner.startPlaybackTimeout)
            }, PlayerErrorHandler(this)))
    }

}
