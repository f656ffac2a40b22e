/*
 * Checks what the controller does with playback snapshots: saving and clearing resume points,
 * recording live channels in recents, retrying after a failure, ignoring superseded or stopped
 * playbacks, and revoking authorization. Before each test a fresh home opens the served
 * three-entry list saved as "Casa". After each test the controller shuts down, then the server
 * stops. feed builds a snapshot that, by default, carries the playback's own intent as its token.
 * resumePoint reads the position the controller would offer for an entry.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import dev.valvitix.desktop.proof.PlaybackSnapshot
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The player's jobs through the controller as the window drives them: playbacks admitted from a
 * loaded M3U list, then the snapshots VlcSession's tick publishes, fed as the window's render
 * hands them on. No native engine is involved.
 */
class PlaybackTest {
    @TempDir
    lateinit var dir: Path
    /**
     * One server per test instance, stopped after each test.
     */
    private val server = serve(mapOf("/lista.m3u" to { exchange -> exchange.reply(PLAYLIST) }))
    private lateinit var home: TestHome
    private lateinit var controller: ClientController

    @BeforeEach
    fun openList() {
        home = TestHome(dir)
        controller = home.controller()
        val record = controller.registry.add("Casa", SavedCatalogSource("m3u", "${server.base}/lista.m3u"))
        controller.open(record.id)
        assertEquals("Lista cargada.", home.finished().message)
    }

    @AfterEach
    fun stop() {
        controller.shutdown {}
        server.stop(0)
    }

    private fun entry(name: String): PlaylistEntry {
        val catalog = controller.catalog!!.catalog
        // Reads every catalog index to find the entry by name; first() throws if the name is
        // absent.
        return (0 until catalog.count).map(catalog::entry).first { it.name == name }
    }

    /** A snapshot as VlcSession publishes it for [playback] (its token unless another is given). */
    private fun feed(
        playback: ClientController.Playback, state: Int, time: Long, duration: Long = 600_000,
        token: Long = playback.context.intent, resumePending: Boolean = false,
    ) = controller.snapshot(playback.context, PlaybackSnapshot(state, time, durationMillis = duration, playbackToken = token, resumePending = resumePending))

    /**
     * The callback does nothing here. A null result means the controller offers no resume point.
     */
    private fun resumePoint(entry: PlaylistEntry): Long? = controller.resumeRequest(entry) {}?.positionMillis

    @Test
    fun `a playing film saves its progress and a later play offers to resume there`() {
        val film = entry("Película")
        val playback = controller.admit(film)!!
        assertTrue(playback.vod)
        assertEquals(film.url, playback.address)
        // The snapshot with state 2 at 0 saves nothing. The one with state 3 at 60_000 saves that
        // position.
        feed(playback, 2, 0)
        assertNull(resumePoint(film))
        feed(playback, 3, 60_000)
        assertEquals(60_000, resumePoint(film))
    }

    @Test
    fun `progress is written every five seconds, not while a resume seek is pending, and once at the end, which clears the offer`() {
        val film = entry("Película")
        // The first playback stores 60_000, and the second is admitted to resume from there.
        feed(controller.admit(film)!!, 3, 60_000)
        val resumed = controller.admit(film, resumeMillis = 60_000)!!
        // Snapshots sent while the resume seek is pending report 0 but must not overwrite the
        // 60_000 already saved.
        feed(resumed, 3, 0, resumePending = true)
        feed(resumed, 5, 0, resumePending = true)
        assertEquals(60_000, resumePoint(film))
        // 60_500 is written as the first position after the seek. 64_000 comes only 3.5 s later,
        // so it is skipped. 66_000 is 5.5 s after 60_500, so it is written.
        feed(resumed, 3, 60_500)
        feed(resumed, 3, 64_000)
        assertEquals(60_500, resumePoint(film))
        feed(resumed, 3, 66_000)
        assertEquals(66_000, resumePoint(film))
        // The state 6 snapshot at the full duration writes once and clears the offer. A repeat
        // leaves the progress revision unchanged.
        feed(resumed, 6, 600_000)
        val ended = controller.progress.currentRevision()
        feed(resumed, 6, 600_000)
        assertEquals(ended, controller.progress.currentRevision())
        assertNull(resumePoint(film))
    }

    @Test
    fun `a live channel that plays is recorded in TV recents`() {
        val channel = entry("Canal Uno")
        val playback = controller.admit(channel)!!
        assertFalse(playback.vod)
        // Live playback is fed with duration 0. The state 2 snapshot leaves recents empty, and
        // only the state 3 one records the channel.
        feed(playback, 2, 0, duration = 0)
        assertTrue(controller.recentPage("")!!.page.rows.isEmpty())
        feed(playback, 3, 1_000, duration = 0)
        assertEquals(listOf("Canal Uno"), controller.recentPage("")!!.page.rows.map { it.catalogRow.name })
    }

    @Test
    fun `after a failure the retry admits the same entry again from the last position`() {
        val film = entry("Película")
        val failed = controller.admit(film)!!
        feed(failed, 3, 30_000)
        // The state 7 snapshot keeps the last saved position. The failed playback stays authorized
        // until something replaces it.
        feed(failed, 7, 0)
        assertEquals(30_000, resumePoint(film))
        assertTrue(failed.authorized())
        // The window's retry: the same entry and parent, from the last position it showed.
        val retry = controller.admit(failed.context.entry, failed.context.parent, 30_000)!!
        assertEquals(failed.address, retry.address)
        assertEquals(30_000, retry.resumeMillis)
        assertFalse(failed.authorized())
        assertTrue(retry.authorized())
    }

    @Test
    fun `snapshots of a superseded or stopped playback write nothing`() {
        val film = entry("Película")
        val older = controller.admit(film)!!
        // The second admit of the same film supersedes the first. The old playback's snapshot, and
        // the new playback's snapshot carrying the old token, must both be ignored.
        val newer = controller.admit(film)!!
        feed(older, 3, 90_000)
        feed(newer, 3, 90_000, token = older.context.intent)
        assertNull(resumePoint(film))
        val channel = controller.admit(entry("Canal Uno"))!!
        // After stopPlayback, a later snapshot of that channel records nothing in recents.
        controller.stopPlayback()
        feed(channel, 3, 1_000, duration = 0)
        assertTrue(controller.recentPage("")!!.page.rows.isEmpty())
    }

    @Test
    fun `stopping playback or locking adult content revokes the authorization the session checks`() {
        val film = controller.admit(entry("Película"))!!
        assertTrue(film.authorized())
        controller.stopPlayback()
        assertFalse(film.authorized())

        val adult = entry("Canal Adulto")
        // The adult entry is refused while adult content is locked.
        assertNull(controller.admit(adult))
        controller.adult.setPin("1234".toCharArray()) { true }
        controller.adult.verify("1234".toCharArray()) { true }
        controller.adultChanged()
        val playback = controller.admit(adult)!!
        assertTrue(playback.authorized())
        controller.lockAdult()
        assertFalse(playback.authorized())
        // After the lock, a snapshot of the revoked playback records no recent, and admitting the
        // entry again is refused.
        feed(playback, 3, 1_000, duration = 0)
        assertNull(controller.recents.read(controller.catalog!!.source, adult))
        assertNull(controller.admit(adult))
    }

    private companion object {
        /**
         * "Canal Adulto" is in group XXX, the group these tests treat as adult.
         */
        val PLAYLIST = """
            #EXTM3U
            #EXTINF:-1 group-title="Noticias",Canal Uno
            http://example.test/live/1.ts
            #EXTINF:-1 group-title="XXX",Canal Adulto
            http://example.test/live/2.ts
            #EXTINF:-1 tvg-type="movie" group-title="Cine",Película
            http://example.test/movie/3.mp4
        """.trimIndent()
    }
}
