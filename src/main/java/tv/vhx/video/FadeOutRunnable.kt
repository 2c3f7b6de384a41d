/*
 * Runnable whose run only invokes the SetupViewsAction passed to it.
 */
package tv.vhx.video

import android.view.View

class FadeOutRunnable(private val view: View,
                      private val setupViewsAction: SetupViewsAction): Runnable {

    override fun run() {
        setupViewsAction.invoke()
    }

}
