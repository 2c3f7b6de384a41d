/*
 * Loads a video by the id in its arguments, shows its details once the loading view has faded out,
 * and plays it on a tap or at once when autoplay is set. Helper actions and runnables receive this
 * fragment and read or change its public fields. Playing goes through startPlayer, then the
 * wrapper's fade-in, then StartPlayerAction, which arms a start timeout on timeoutHandler;
 * onPlaybackStarted and hideVideoWrapper cancel that timeout.
 */
package tv.vhx.video

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.vimeo.player.VideoPlayer
import com.vimeo.player.cast.CastManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.R
import tv.vhx.extension.FADE_DURATION
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.video.playback.VHXPlayerService

/**
 * A video's detail: thumbnail and player, title, description, cast and crew.
 */
class VideoDetailFragment : Fragment() {

    /**
     * Each view getter looks the view up again on every read and is null before the view exists or
     * after it is destroyed.
     */
    val metadata_cast_and_crew: RecyclerView? get() = view?.findViewById(R.id.metadata_cast_and_crew)
    val video_wrapper: View? get() = view?.findViewById(R.id.video_wrapper)
    val video_error_view: VideoErrorView? get() = view?.findViewById(R.id.video_error_view)
    val video_thumbnail: View? get() = view?.findViewById(R.id.video_thumbnail)
    private val video_play_button: View? get() = view?.findViewById(R.id.video_play_button)

    /**
     * Read from the arguments each time; requireArguments throws if the fragment has none, and a
     * missing key reads as 0 or false.
     */
    val videoId: Long get() = requireArguments().getLong(VideoDetailActivity.EXTRA_VIDEO_ID)
    val autoPlay: Boolean get() = requireArguments().getBoolean(VideoDetailActivity.EXTRA_AUTO_PLAY)

    var player: VideoPlayer? = null
    val castManager: CastManager? = CastManager()
    /**
     * Holds the start timeout, which is cancelled with removeCallbacksAndMessages(null), dropping
     * everything posted to this handler.
     */
    val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Fifteen seconds, in milliseconds, for playback to begin before the timeout error shows.
     */
    val startPlaybackTimeout = 15_000L
    val retryAction = PlayerRetryAction(this)
    val disposables = CompositeDisposable()
    var started = false
    var isLoadingVideo = false
    var cancelLoading = false
    private val startPlayerAction = StartPlayerAction(this)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_video_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        player = VideoPlayer()
        player?.onError = PlayerErrorHandler(startPlayerAction)
        // Once playback begins, the loading flag is cleared and the pending start timeout is
        // cancelled.
        player?.onPlaybackStarted = {
            started = true
            isLoadingVideo = false
            timeoutHandler.removeCallbacksAndMessages(null)
        }
        VimeoControlsListenerAction(this).invoke(view.findViewById(R.id.video_continuous_popup))
        val playerContainer = view.findViewById<View>(R.id.video_player_container)
        playerContainer.setOnClickListener(DelayedEnableClickListener(playerContainer, CLICK_DELAY, this))
        video_error_view?.retryButton?.setOnClickListener { retryAction() }

        val loading = view.findViewById<View>(R.id.video_detail_loading)
        // This first load only fills in the details; the video is loaded again when playing
        // starts.
        disposables.add(VHXPlayerService.loadVideo(videoId).observeOn(AndroidSchedulers.mainThread()).subscribe({ video ->
            loading.fadeOut()
            // The details are set up only after the loading view's fade has had FADE_DURATION to
            // run.
            loading.postDelayed(FadeOutRunnable(loading, SetupViewsAction(this, video)), FADE_DURATION)
        }, PlayerErrorHandler(startPlayerAction)))
    }

    override fun onDestroyView() {
        // Subscriptions and the timeout are cleared so that no callback touches the view after it
        // is gone.
        cancelLoading = true
        disposables.clear()
        timeoutHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    fun onPlayerContainerClicked() {
        // A tap starts playback only when nothing is loading and the play button is visible, so
        // repeated taps during a start are ignored.
        if (!isLoadingVideo && video_play_button?.visibility == View.VISIBLE) startPlayer()
    }

    /**
     * Swaps the thumbnail for the player, then loads and starts the video.
     */
    fun startPlayer() {
        video_play_button?.visibility = View.GONE
        video_thumbnail?.fadeOut()
        video_wrapper?.let {
            it.fadeIn()
            // The player starts only after the wrapper's fade-in time has passed.
            it.postDelayed(FadeInRunnable(it, startPlayerAction), FADE_DURATION)
        }
    }

    fun showPlayButton() {
        video_play_button?.fadeIn()
    }

    /**
     * Also cancels a pending start timeout.
     */
    fun hideVideoWrapper() {
        timeoutHandler.removeCallbacksAndMessages(null)
        video_wrapper?.fadeOut()
    }

    fun showErrorMessage(errorType: VideoErrorView.ErrorType = VideoErrorView.ErrorType.GENERIC) {
        video_error_view?.errorType = errorType
        video_error_view?.fadeIn()
    }

    /**
     * Keeps the error type, so a retry can tell what failed.
     */
    fun hideErrorMessage() {
        video_error_view?.visibility = View.GONE
        video_wrapper?.fadeIn()
    }

    fun isConnectedToChromecast(): Boolean = castManager?.isConnected == true

    companion object {
        /**
         * One second, in milliseconds.
         */
        const val CLICK_DELAY = 1_000L
    }
}
