/*
 * Hosts the subscription flow full screen on a phone. onCreate builds the flow in a plain
 * FrameLayout and starts it. Lifecycle and back events then go to the flow's current step, and
 * results from other activities reach the flow's Google Play handler.
 */
package tv.vhx.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

/**
 * The phone's launcher: hosts the subscription step flow.
 */
class SubscriptionActivity : AppCompatActivity() {

    private lateinit var flow: SubscriptionFlow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        setContentView(container)
        flow = SubscriptionFlow(this, container) { finish() }
        flow.start()
    }

    override fun onResume() {
        super.onResume()
        flow.currentStep.onResume()
    }

    /**
     * super is not called, so back does not close the activity here; it leaves through the flow's
     * finish callback.
     */
    override fun onBackPressed() {
        flow.currentStep.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        flow.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        flow.destroy()
        super.onDestroy()
    }
}
