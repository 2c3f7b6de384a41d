package tv.vhx.api.models.video

import tv.vhx.api.models.collection.ExtraFile

/**
 * A video as GET videos/{id} returns it; files hold its playable sources.
 */
data class Video(var id: Long = -1,
                 var title: String? = null,
                 var description: String? = null,
                 var cast: List<Credit>? = null,
                 var crew: List<Credit>? = null,
                 var files: List<ExtraFile>? = null) {

    /**
     * A person of the cast or crew, with the character or job as role.
     */
    data class Credit(var name: String? = null, var role: String? = null)
}
