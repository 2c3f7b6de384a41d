package tv.vhx.video

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import java.time.Duration

/** The video detail screen, started from VideoDetailActivity with a video id. */
@RunWith(RobolectricTestRunner::class)
class VideoDetailTest {

    /**
     * Started when the instance is built, once per test; tearDown shuts it down and clears the
     * base-url property.
     */
    private val server = ApiServer().start()
    /**
     * Every default video's file points here, and loadVideo calls are checked against this URL.
     */
    private val url = "http://127.0.0.1/1.mp4"
    private lateinit var activity: VideoDetailActivity
    private lateinit var fragment: VideoDetailFragment

    @After
    fun tearDown() = server.shutdown()

    private fun video(people: String = """"cast":[{"name":"Ann","role":"Mia"}],"crew":[{"name":"Bo","role":"Director"}],""", file: Boolean = true) =
        """{"id":1,"title":"Dawn",$people"files":[${if (file) """{"_links":{"source":{"href":"$url"}}}""" else ""}]}"""

    /** Idles the main looper, letting [ms] of animations and delays pass each round. */
    private fun waitFor(ms: Long = 100, condition: () -> Boolean) =
        Host.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); condition() }

    private fun open(autoPlay: Boolean = false) {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity::class.java)
            .putExtra(VideoDetailActivity.EXTRA_VIDEO_ID, 1L).putExtra(VideoDetailActivity.EXTRA_AUTO_PLAY, autoPlay)
        activity = Robolectric.buildActivity(VideoDetailActivity::class.java, intent).setup().get()
        // single() fails the test unless the activity holds exactly one fragment.
        fragment = activity.supportFragmentManager.fragments.single() as VideoDetailFragment
    }

    /** Opens the video and waits for its play button. */
    private fun openAtPlayButton(video: String = video()) {
        // The JSON is stored before the activity opens, because the fragment asks for the video
        // while it starts up.
        server.videos[1] = video
        open()
        waitFor { shown(R.id.video_play_button) }
    }

    /**
     * isShown needs the view and all its ancestors visible; an id that is not in the layout throws
     * here.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).isShown
    private fun texts() = Host.texts(fragment.requireView())
    /**
     * A getter, so each read gets the player's current list; it throws while the fragment has no
     * player.
     */
    private val calls get() = fragment.player!!.calls

    /**
     * A plain click on the player container, which skips the touch path used by tap.
     */
    private fun play() = activity.findViewById<View>(R.id.video_player_container).performClick()

    /** A tap as the screen gets it: a disabled view takes it without a click. */
    private fun tap(view: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        // Both events use the same times and the point (1,1), so the pair forms one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0))
    }

    /** The player reports an error, then the error view's retry is tapped; returns what the player was asked. */
    private fun errorThenRetry(): List<String> {
        // Calls the fragment's error callback directly, as the player would on a failure.
        fragment.player!!.onError!!(RuntimeException("dropped"))
        waitFor { shown(R.id.video_error_view) }
        assertTrue(texts().contains(activity.getString(R.string.video_error_generic_text)))
        fragment.video_error_view!!.retryButton.performClick()
        // Waits until the error view is hidden and playback has started. It then copies the calls,
        // so later requests do not change the returned list.
        waitFor { !shown(R.id.video_error_view) && fragment.started }
        return calls.toList()
    }

    @Test
    fun castAndCrewFillTheListAndATapStartsPlaybackOnce() {
        openAtPlayButton()
        // Screen order: the title, then each section heading followed by the person's name and
        // role.
        assertEquals(listOf("Dawn", "Cast", "Ann", "Mia", "Crew", "Bo", "Director"), texts())

        // The video now has neither: playing reloads it and the list is cleared.
        server.videos[1] = video(people = "")
        val container = activity.findViewById<View>(R.id.video_player_container)
        // The first tap starts a reload and disables the container, so the second tap is
        // swallowed; only one load and one start are recorded.
        tap(container)
        waitFor { !container.isEnabled }
        tap(container)
        waitFor { fragment.started }
        assertEquals(listOf("loadVideo $url", "startPlayback"), calls)
        // The reloaded video has no cast or crew, so the list adapter ends empty.
        assertEquals(0, fragment.metadata_cast_and_crew!!.adapter!!.itemCount)
        assertFalse(shown(R.id.video_play_button))
        waitFor { container.isEnabled }

        val popup = activity.findViewById<com.vimeo.player.controls.ContinuousPopupView>(R.id.video_continuous_popup)
        // Each pair is the seconds left and the expected wording: singular for 1, plural for 0 and
        // 5.
        listOf(1 to "1 second", 0 to "0 seconds", 5 to "5 seconds").forEach { (left, text) ->
            popup.countDown(left)
            assertEquals("Next video starts in $text", popup.descriptionTextView.text.toString())
        }
    }

    @Test
    fun autoplayStartsWithoutThePlayButton() {
        server.videos[1] = video()
        open(autoPlay = true)
        waitFor { fragment.started }
        assertFalse(shown(R.id.video_play_button))
    }

    @Test
    fun aStartThatTimesOutShowsTheTimeoutErrorAndRetryReloads() {
        openAtPlayButton()
        // With startsPlayback false, the player never posts its started callback, so the
        // fragment's start has to time out.
        fragment.player!!.startsPlayback = false
        play()
        waitFor { calls.isNotEmpty() }
        // Each round idles the looper for 1000 ms, so the timeout delay passes within a few
        // rounds.
        waitFor(1_000) { shown(R.id.video_error_view) }
        assertTrue(texts().contains(activity.getString(R.string.video_error_timeout_text)))

        fragment.player!!.startsPlayback = true
        fragment.video_error_view!!.retryButton.performClick()
        waitFor { fragment.started }
        // Retry starts over, so a second load and start follow the first pair.
        assertEquals(listOf("loadVideo $url", "startPlayback", "loadVideo $url", "startPlayback"), calls)
    }

    @Test
    fun aMissingFileReturnsToThePlayButton() {
        // With an empty files array there is no source, so play ends loading and restores the
        // thumbnail and play button without asking the player.
        openAtPlayButton(video(file = false))
        play()
        waitFor { !fragment.isLoadingVideo && shown(R.id.video_play_button) && shown(R.id.video_thumbnail) }
        assertFalse(shown(R.id.video_wrapper) || shown(R.id.video_error_view))
        assertTrue(calls.isEmpty())
    }

    @Test
    fun anUnknownVideoShowsTheToastAndLeaves() {
        // No JSON is stored for id 1, so the server answers 404; the activity shows the generic
        // playback toast and finishes.
        open()
        waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.video_player_playback_generic_message_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherErrorsShowTheErrorViewWhoseRetryFollowsTheState() {
        openAtPlayButton()
        // The first start is held back so that the first error comes before playback has started.
        fragment.player!!.startsPlayback = false
        play()
        // Waits until load and start are both recorded before the error is raised.
        waitFor { calls.size == 2 }
        fragment.player!!.startsPlayback = true
        // Not started yet: the start runs again.
        assertEquals(listOf("loadVideo $url", "startPlayback"), errorThenRetry().drop(2))
        // Started with a file: the player retries.
        assertEquals("retry", errorThenRetry().last())
        // Connected to a cast device: it is disconnected, the player is left alone.
        fragment.castManager!!.isConnected = true
        // The calls are load, start, load, start and retry from before; the cast case adds none
        // and counts one disconnect.
        assertEquals(5, errorThenRetry().size)
        assertEquals(1, fragment.castManager!!.disconnects)
    }
}
