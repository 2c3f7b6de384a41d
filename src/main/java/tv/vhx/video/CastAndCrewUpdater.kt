/*
 * Fills the fragment's cast-and-crew list from a video, or clears the current adapter when the
 * video has neither cast nor crew.
 */
package tv.vhx.video

import androidx.recyclerview.widget.LinearLayoutManager
import tv.vhx.api.models.video.Video
import tv.vhx.video.metadata.MetadataAdapter

class CastAndCrewUpdater(private val fragment: VideoDetailFragment): (Video) -> Unit {

    override fun invoke(video: Video) {
        // Null and empty lists are treated alike; the adapter is only cleared if it is a
        // MetadataAdapter.
        if (video.cast.isNullOrEmpty() && video.crew.isNullOrEmpty()) {
            (fragment.metadata_cast_and_crew?.adapter as? MetadataAdapter)?.clear()
        } else {
            fragment.metadata_cast_and_crew?.apply {
                adapter = MetadataAdapter(video.cast, video.crew, CastAndCrewSelectAction(this@CastAndCrewUpdater, video))
                layoutManager = LinearLayoutManager(context)
                isNestedScrollingEnabled = false
            }
        }
    }

}
