/*
 * Runnable that shows the fragment's play button when run, unless the fragment has autoPlay set.
 */
package tv.vhx.video

import android.view.View

class ThumbnailFadeInRunnable(private val view: View,
                              private val owner: SetupThumbnailAction): Runnable {

    override fun run() {
        if (!owner.owner.fragment.autoPlay) {
            owner.owner.fragment.showPlayButton()
        }
    }

}
