/*
 * Checks that Gson maps the API's ExtraFile JSON, including the thumbnail and the _links source,
 * and that an empty object gives the defaults.
 */
package tv.vhx.api.models

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import tv.vhx.api.models.collection.ExtraFile

/** An ExtraFile read from the API's JSON. */
class ExtraFileTest {

    @Test
    fun readsExtraFileWithLinks() {
        val json = """{"id": 7, "name": "Trailer", "createdAt": "2020-01-02T03:04:05Z",
            "thumbnail": {"small": "http://cdn/s.jpg"}, "_links": {"source": {"href": "http://cdn/t.mp4"}}, "format": "mp4"}"""
        val file = Gson().fromJson(json, ExtraFile::class.java)
        assertEquals(7L, file.id)
        assertEquals("Trailer", file.name)
        assertNull(file.description)
        // 2020-01-02T03:04:05Z is 1577934245 seconds after the epoch, so the date must be read as
        // UTC.
        assertEquals(1577934245000L, file.createdAt.time)
        assertEquals("http://cdn/s.jpg", file.thumbnail?.small)
        assertEquals("http://cdn/t.mp4", file.links?.source?.href)
        assertEquals("mp4", file.format)

        val bare = Gson().fromJson("{}", ExtraFile::class.java)
        // An empty object leaves id at -1 and links null.
        assertEquals(-1L, bare.id)
        assertNull(bare.links)
    }
}
