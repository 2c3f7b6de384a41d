package tv.vhx.host

import android.app.Activity
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.SubscriptionActivity
import tv.vhx.video.VideoDetailActivity

/**
 * The app's starts, run by hand (see README): Robolectric plays the device, with the replacement API
 * server and the stand-in store up; each prints what the screen shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Starts {

    private val server = ApiServer()

    @Before
    fun setUp() {
        server.start()
        server.videos[1L] = """{"id": 1, "title": "The Harbor at Dawn", "description": "A day in the port.",
            "cast": [{"name": "Ada Reyes", "role": "Harbor master"}], "crew": [{"name": "Tom Li", "role": "Director"}],
            "files": [{"_links": {"source": {"href": "${System.getProperty(ApiServer.PROPERTY)}files/1.mp4"}}}]}"""
        StoreService.install(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun phone() = show(SubscriptionActivity::class.java, "phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tv() = show(TvHomeActivity::class.java, "tv")

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun video() = show(VideoDetailActivity::class.java, "video", Intent().putExtra(VideoDetailActivity.EXTRA_VIDEO_ID, 1L))

    private fun <T : Activity> show(type: Class<T>, name: String, intent: Intent = Intent()) {
        val activity = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get()
        Host.show(activity, name)
    }
}
