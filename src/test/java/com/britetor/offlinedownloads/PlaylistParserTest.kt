/*
 * Tests how PlaylistParser reads an HLS master playlist's variants, picks one by a height limit,
 * and rewrites the master to keep only that variant and its audio group.
 */
package com.britetor.offlinedownloads

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaylistParserTest {
    private val parser = PlaylistParser.INSTANCE
    /**
     * This holds three stream variants, one with no RESOLUTION and one separated from its URI by a
     * blank line, plus an I-frame entry that must not count as a variant.
     */
    private val master = """
        #EXTM3U
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="hi",NAME="en",URI="audio/hi.m3u8"
        #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="lo",NAME="en",URI="audio/lo.m3u8"
        #EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360,AUDIO="lo"
        360.m3u8
        #EXT-X-STREAM-INF:BANDWIDTH=2,NAME="1080p",AUDIO="hi"
        1080.m3u8
        #EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=3,URI="iframe.m3u8"
        #EXT-X-STREAM-INF:BANDWIDTH=3,RESOLUTION=1280x720,AUDIO="hi"

        720.m3u8
    """.trimIndent()

    @Test
    fun pickTakesTheTallestFittingElseTheLowestElseTheFirst() {
        val variants = parser.parseVariants(master)
        // The middle variant has no RESOLUTION, so its 1080 can only come from NAME="1080p".
        assertEquals(listOf(360, 1080, 720), variants.map { it.height })
        // Under a limit of 1000, 360 and 720 fit, so the tallest, 720, is picked at index 2.
        assertEquals(2, parser.pickVariant(variants, 1000).index)
        // No variant fits 240, so the lowest one, 360 at index 0, is picked.
        assertEquals(0, parser.pickVariant(variants, 240).index)
        val noHeights = parser.parseVariants("#EXT-X-STREAM-INF:BANDWIDTH=1\na.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2\nb.m3u8\n")
        assertEquals(0, parser.pickVariant(noHeights, 720).index)
    }

    @Test
    fun masterKeepsOnlyTheChosenVariantAndItsGroups() {
        // Variant 2 uses audio group "hi", so the "lo" media line is dropped, and each kept URI is
        // passed through the lambda.
        val rewritten = parser.rewriteMasterPlaylist(master, parser.parseVariants(master)[2]) { "L($it)" }
        assertEquals("#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"hi\",NAME=\"en\",URI=\"L(audio/hi.m3u8)\"\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=3,RESOLUTION=1280x720,AUDIO=\"hi\"\nL(720.m3u8)\n", rewritten)
    }
}
