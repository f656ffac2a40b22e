/*
 * Checks ClientTrackMemory. Audio and subtitle choices are keyed by series rather than by episode.
 * They are written to a properties file and read back by a new instance, and OFF is kept as its
 * own subtitle value.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ClientTrackMemoryTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a track choice carries to the series' other episodes, survives a restart and keeps subtitles off apart`() {
        fun episode(number: Int, parent: String) =
            PlaylistEntry("E$number", "Serie", "http://example.test/$parent/$number.mkv", "episode", "$parent$number", parent = parent, episode = number, scope = "lista")
        val file = dir.resolve("track-memory.properties")
        val memory = ClientTrackMemory(file)
        memory.rememberAudio(ClientTrackMemory.key(episode(1, "a")), "en")
        memory.rememberSubtitles(ClientTrackMemory.key(episode(1, "a")), ClientTrackMemory.OFF)

        val later = ClientTrackMemory(file)
        assertEquals(ClientTrackMemory.Entry("en", ClientTrackMemory.OFF), later.get(ClientTrackMemory.key(episode(2, "a"))))
        // Another series, and a movie with no parent, find nothing remembered.
        assertNull(later.get(ClientTrackMemory.key(episode(1, "b"))))
        assertNull(later.get(ClientTrackMemory.key(PlaylistEntry("Película", "Cine", "http://example.test/f.mp4", "movie"))))
    }
}
