/*
 * Fades the detail fragment's thumbnail in and posts a ThumbnailFadeInRunnable for when that fade
 * is over; does nothing when the view is gone.
 */
package tv.vhx.video

import tv.vhx.extension.FADE_DURATION
import tv.vhx.extension.fadeIn

class SetupThumbnailAction(val owner: SetupViewsAction): () -> Unit {

    override fun invoke() {
        owner.fragment.video_thumbnail?.let {
            it.fadeIn()
            it.postDelayed(ThumbnailFadeInRunnable(it, this), FADE_DURATION)
        }
    }

}
