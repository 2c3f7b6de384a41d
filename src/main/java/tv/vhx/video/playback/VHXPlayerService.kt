package tv.vhx.video.playback

import com.vimeo.player.PlaybackInfo
import io.reactivex.Single
import retrofit2.HttpException
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video

/**
 * Loads videos from the API and finds what the player plays.
 */
object VHXPlayerService {

    sealed class Reason : Exception() {
        object FileNotFound : Reason()
        object VideoNotFound : Reason()
    }

    /**
     * Fails with VideoNotFound when the API does not know the video.
     */
    fun loadVideo(id: Long): Single<Video> = VimeoOTTApiClient.publicApi.getVideo(id).onErrorResumeNext { error: Throwable ->
        Single.error(if ((error as? HttpException)?.code() == 404) Reason.VideoNotFound else error)
    }

    /**
     * The first file with a source, else FileNotFound.
     */
    fun playbackInfo(video: Video): PlaybackInfo =
        video.files?.firstNotNullOfOrNull { it.links?.source?.href }?.let { PlaybackInfo(it) } ?: throw Reason.FileNotFound
}
