package tv.vhx.api.models.item

import java.util.Date

import tv.vhx.api.models.Thumbnail

/**
 * Common properties shared by items such as extra files
 */
interface Item {

    /**
     * Id for the current item
     */
    val id: Long

    /**
     * Name of the item
     */
    val name: String?

    /**
     * Describes what the item holds
     */
    val description: String?

    /**
     * Date in which the item was created
     */
    val createdAt: Date

    /**
     * Date in which the item was updated
     */
    val updatedAt: Date

    /**
     * Thumbnail for the item
     */
    val thumbnail: Thumbnail?

}
