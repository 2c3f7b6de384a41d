/*
 * Runnable whose run only invokes the end action it was given.
 */
package tv.vhx.video

import android.view.View

class FadeInRunnable(private val view: View, private val endAction: () -> Unit): Runnable {

    override fun run() {
        endAction.invoke()
    }

}
