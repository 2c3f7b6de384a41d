/*
 * Drives the subscription activity under Robolectric against the local ApiServer and an installed
 * StoreService. It checks the start screen's texts and buttons, and that a step chain saved by one
 * launch is shown by the next and unwound by back presses. It also checks that an unreadable saved
 * step falls back to the start, and that the web page activity loads the URL from its extra. Each
 * test instance starts its own server as a field, and tearDown shuts it down.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.host.ApiServer
import tv.vhx.host.Host
import tv.vhx.host.StoreService
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.ui.WebViewActivity

@RunWith(RobolectricTestRunner::class)
class SubscriptionFlowTest {

    /**
     * Started at construction, so JUnit's fresh instance per test gives each test its own server;
     * start() sets the base-url system property that shutdown() clears again.
     */
    private val api = ApiServer().start()

    @After
    fun tearDown() = api.shutdown()

    private fun launch(): SubscriptionActivity {
        // The store is registered for the billing bind intent before the activity is built and run
        // through its lifecycle.
        StoreService.install(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
    }

    /**
     * The visible texts of the whole window, sorted top to bottom and then left to right by screen
     * position.
     */
    private fun SubscriptionActivity.step() = Host.texts(window.decorView)

    @Test
    fun startShowsTheBrandAndItsOptionsAndBrowseEndsTheFlow() {
        val activity = launch()
        assertTrue(activity.step().containsAll(listOf("Welcome to \nHarbor Cinema", "Sign in", "Browse first", "Restore purchase")))
        listOf(R.id.start_sign_up_button, R.id.start_sign_in_button, R.id.start_browse_button, R.id.start_restore_button)
            .forEach { assertTrue(activity.findViewById<View>(it).isShown) }

        // Browse first finishes the activity instead of moving to another step.
        activity.findViewById<View>(R.id.start_browse_button).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aSavedStepChainIsShownOnTheNextLaunchAndBackWalksIt() {
        val first = launch()
        first.findViewById<View>(R.id.start_sign_in_button).performClick()
        first.findViewById<LineEditText>(R.id.sign_in_email_field).editText.setText("ann@example.com")
        first.findViewById<View>(R.id.sign_in_email_continue).performClick()
        // The password step can appear only after work posted back to the main looper, so the
        // looper is pumped until the field exists.
        Host.waitFor { first.findViewById<View>(R.id.sign_in_password_field) != null }

        // A second launch in the same test reads the chain the first one saved; two back presses
        // then walk it from password to email to start.
        val next = launch()
        assertTrue(next.findViewById<View>(R.id.sign_in_password_field).isShown)
        next.onBackPressed()
        assertTrue(next.findViewById<View>(R.id.sign_in_email_field).isShown)
        next.onBackPressed()
        assertTrue(next.findViewById<View>(R.id.start_sign_in_button).isShown)
    }

    @Test
    fun anUnreadableSavedStepFallsBackToStart() {
        // Malformed JSON is written into the saved-step preference before the launch.
        VHXApplication.preferences.subscriptionStep = "{not json"
        assertTrue(launch().findViewById<View>(R.id.start_sign_up_button).isShown)
    }

    @Test
    fun theWebPageOpensItsUrl() {
        val url = "http://127.0.0.1/terms"
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, url)
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The web view is taken as the first child of the content frame, and its shadow reports
        // the last URL it was asked to load.
        assertEquals(url, shadowOf(activity.window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView }).lastLoadedUrl)
    }
}
