/*
 * Adds the subscription fragment on first creation and forwards back presses and activity results
 * to its flow's current step or to the flow.
 */
package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment

/**
 * The TV's home: hosts the subscription step flow in a TvSubscriptionFragment.
 */
class TvHomeActivity : AppCompatActivity() {

    /**
     * Looked up by tag each time, so it finds the fragment the manager restores after recreation.
     */
    private val subscriptionFragment: TvSubscriptionFragment?
        get() = supportFragmentManager.findFragmentByTag(TvSubscriptionFragment::class.java.name) as? TvSubscriptionFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TvSubscriptionFragment(), TvSubscriptionFragment::class.java.name)
                .commit()
        }
    }

    override fun onBackPressed() {
        // The elvis falls back to the default when the chain yields null, as when there is no
        // fragment, flow or current step.
        subscriptionFragment?.flow?.currentStep?.onBackPressed() ?: super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes every result on, whatever the request code, so results of activities the flow
        // launched can reach it.
        subscriptionFragment?.flow?.onActivityResult(requestCode, resultCode, data)
    }
}
