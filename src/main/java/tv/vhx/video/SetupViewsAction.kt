package tv.vhx.video

import android.widget.TextView
import tv.vhx.R
import tv.vhx.api.models.video.Video

/**
 * Shows the loaded video: texts, cast and crew, thumbnail; starts it when autoplaying.
 */
class SetupViewsAction(val fragment: VideoDetailFragment, private val video: Video): () -> Unit {

    override fun invoke() {
        fragment.view?.findViewById<TextView>(R.id.video_title)?.text = video.title
        fragment.view?.findViewById<TextView>(R.id.video_description)?.text = video.description
        CastAndCrewUpdater(fragment).invoke(video)
        SetupThumbnailAction(this).invoke()
        if (fragment.autoPlay) fragment.startPlayer()
    }

}
