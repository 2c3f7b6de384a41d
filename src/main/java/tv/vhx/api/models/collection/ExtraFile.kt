/*
 * Describes an extra file as an Item, with the JSON key "_links" read into a nested holder of
 * links.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

import java.util.Date

import tv.vhx.api.models.Link
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

/**
 * Every property has a default, so an ExtraFile can be built with no arguments: the id starts at
 * -1 and both dates at creation time.
 */
data class ExtraFile(override var id: Long = -1,
                     override var name: String? = null,
                     override var description: String? = null,
                     override var createdAt: Date = Date(),
                     override var updatedAt: Date = Date(),
                     override var thumbnail: Thumbnail? = null,
                     @SerializedName("_links")
                     var links: ExtraFileLinks? = null,
                     var format: String = "") : Item {


    /**
     * Source stays null when no source link is set.
     */
    data class ExtraFileLinks(var source: Link? = null)
}
