package tv.vhx.video

import tv.vhx.api.models.video.Video

/**
 * A tap on a cast or crew member: the app has no page for a person, so nothing opens.
 */
class CastAndCrewSelectAction(private val owner: CastAndCrewUpdater, private val video: Video): (Video.Credit) -> Unit {

    override fun invoke(credit: Video.Credit) = Unit

}
