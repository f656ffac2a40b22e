/*
 * Checks M3uSourceParser. EXTINF attributes and titles become PlaylistEntry fields, relative URLs
 * resolve against the list's address, and adult marks and EXTGRP groups are kept. HLS media
 * manifests and HTML pages are refused, each with its own exception.
 */
package dev.valvitix.core.sources

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class M3uSourceParserTest {
    /**
     * Collects each entry the parser passes to the callback. base is the address that relative
     * links resolve against.
     */
    private fun parse(text: String, base: String? = null): Pair<PlaylistParseResult, List<PlaylistEntry>> {
        val entries = mutableListOf<PlaylistEntry>()
        val result = M3uSourceParser().parse(text.reader().buffered(), base) { entries += it }
        return result to entries
    }

    @Test
    fun `playlist attributes become entry fields`() {
        val (result, entries) = parse(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="news.es" tvg-logo="http://img/n.png" group-title="Noticias",Noticias 24
            http://host/live/1.ts
            #EXTINF:-1 type="episode" series-title="Serie" season="2" episode="5" group-title="Series",Serie 2x05
            series/5.mp4
            #EXTINF:-1 is-adult="1",Canal X
            #EXTGRP:Noche
            http://host/live/9.ts
            ftp://host/bad.ts
            """.trimIndent(),
            "http://host/list.m3u",
        )
        // The expected result holds 3 for the three entries and 1, which only the trailing ftp
        // line, the one line not turned into an entry, can account for.
        assertEquals(PlaylistParseResult(3, 1), result)
        val (live, episode, adult) = entries
        assertEquals(listOf("Noticias 24", "Noticias", "http://host/live/1.ts", "live"), listOf(live.name, live.group, live.url, live.kind))
        assertEquals("http://img/n.png", live.icon)
        assertEquals("news.es", live.epgId)
        assertFalse(live.adult)
        assertEquals(listOf("episode", "http://host/series/5.mp4", "Serie", "Series"), listOf(episode.kind, episode.url, episode.parentName, episode.group))
        assertEquals(2 to 5, episode.season to episode.episode)
        // An episode's parent is a 64-digit lowercase hex key; a live entry's parent is empty.
        assertTrue(episode.parent.matches(Regex("[0-9a-f]{64}")))
        assertEquals("", live.parent)
        assertTrue(adult.adult)
        // The group here comes from the EXTGRP line, since this EXTINF has no group-title.
        assertEquals("Noche", adult.group)
    }

    @Test
    fun `hls manifests and html pages are rejected`() {
        assertFailsWith<HlsManifestRejected> { parse("#EXTM3U\n#EXT-X-VERSION:3\nseg1.ts\n") }
        // blocked is true for the page whose text says access is blocked and false for an ordinary
        // HTML page.
        assertTrue(assertFailsWith<HtmlPlaylistRejected> { parse("<!DOCTYPE html>\n<p>Access blocked</p>") }.blocked)
        assertFalse(assertFailsWith<HtmlPlaylistRejected> { parse("<html><body>Hola</body></html>") }.blocked)
    }
}
