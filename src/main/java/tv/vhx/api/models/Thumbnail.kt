package tv.vhx.api.models

/**
 * The image URLs of an item, by size.
 */
data class Thumbnail(var small: String? = null,
                     var medium: String? = null,
                     var large: String? = null)
