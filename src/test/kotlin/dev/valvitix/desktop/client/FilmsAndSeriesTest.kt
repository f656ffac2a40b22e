/*
 * Drives ClientController against XtreamFake and small local M3U servers, as the window does. It
 * checks films, series, episodes, episode favourites and Continuar viendo. TestHome builds every
 * controller on the same temporary directory, so a second controller sees what the first stored.
 * Everything opened is added to closing and closed in reverse order after each test: controllers
 * by shutdown and servers by stop.
 */
package dev.valvitix.desktop.client

import dev.valvitix.desktop.proof.PlaybackSnapshot
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Issue 8 (J7): films and series of an open list, through the controller as the window drives it. */
class FilmsAndSeriesTest {
    @TempDir
    lateinit var dir: Path
    private val home by lazy { TestHome(dir) }
    private val fake = XtreamFake()
    private val closing = arrayListOf<AutoCloseable>(fake)

    /**
     * Each controller is registered for shutdown as soon as it is made, so one left running by a
     * failing test is still shut down.
     */
    private fun controller() = home.controller().also { closing += AutoCloseable { it.shutdown {} } }

    /**
     * Reverse order closes controllers and servers before the fake, which was added first.
     */
    @AfterEach
    fun end() = closing.asReversed().forEach { it.close() }

    /**
     * Finds a row's catalog index by asking the section for that name and taking the first row
     * with exactly that name.
     */
    private fun ClientController.index(section: String, name: String): Long =
        page(section, false, null, name)!!.page.rows.first { it.name == name }.index

    /** Plays [index] to [millis] of ten minutes, as the player's snapshots report it. */
    private fun ClientController.watch(index: Long, millis: Long) {
        // The snapshot reuses the context's intent as its playback token, so the progress is
        // reported for this admitted playback.
        val context = admit(entry(index)!!)!!.context
        snapshot(context, PlaybackSnapshot(state = 3, timeMillis = millis, durationMillis = 600_000, playbackToken = context.intent))
    }

    @Test
    fun `films browse by category and search, with their details`() {
        val controller = controller().also { home.open(it, fake.source) }
        // Categories come back as Acción then Drama. Drama holds El Río and Fuga Final, and the
        // query fuga matches both films whose names contain it, whatever the case.
        assertEquals(listOf("Acción", "Drama"), controller.categories("movie").map { it.name })
        assertEquals(listOf("El Río", "Fuga Final"), controller.names("movie", "Drama"))
        assertEquals(listOf("La Fuga", "Fuga Final"), controller.names("movie", query = "fuga"))
        val details = controller.details(controller.index("movie", "La Fuga"))!!
        // La Fuga's details give its plot, its year and a duration written as 1 h 30 min.
        assertEquals(listOf("Una huida.", "2014", "1 h 30 min"), listOf(details.plot, details.year, details.duration))
        // A clock without seconds reads as hours and minutes.
        assertEquals("1 h 45 min", controller.details(controller.index("movie", "Fuga Final"))!!.duration)
    }

    @Test
    fun `a series lists its episodes in order, and an episode favourite survives reopening`() {
        val first = controller().also { home.open(it, fake.source) }
        val episodes = first.episodes(first.index("series", "Casa Nueva"))
        assertEquals(listOf("Piloto", "Mudanza", "Vuelta"), first.episodeRows(episodes).map { it.name })
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), first.episodeRows(episodes).map { it.season to it.episode })
        // Marks the second episode, index 1, as a favourite. Shutting the first controller down
        // leaves it stored in the shared home.
        assertTrue(first.toggleEpisodeFavorite(episodes, 1))
        first.shutdown {}

        val second = controller()
        // The second controller opens the list saved by the first, by its id, rather than adding
        // the fake source again.
        second.open(second.lists().selected!!.id)
        home.finished()
        val again = second.episodes(second.index("series", "Casa Nueva"))
        assertEquals(listOf(false, true, false), second.episodeRows(again).map { it.favorite })
    }

    @Test
    fun `a film with progress is under Continuar viendo, and the resume prompt's answers do what they say`() {
        val controller = controller().also { home.open(it, fake.source) }
        val index = controller.index("movie", "La Fuga")
        // 60 000 ms watched of the 600 000 ms film puts it under Continuar viendo at that
        // position.
        controller.watch(index, 60_000)
        val row = controller.movieContinuePage("", false)!!.page.rows.single()
        assertEquals("La Fuga" to 60_000L, row.catalogRow.name to row.positionMillis)

        // As the window asks: Continuar, Desde el principio, Cancelar; the answer admits from where it says.
        val film = controller.entry(index)!!
        // Returns the resume position reported by the admit that the prompt's callback made, or
        // null when the prompt never started playback.
        fun answer(choose: (PlaybackResumeRequest) -> Unit): Long? {
            var started: Long? = null
            lateinit var request: PlaybackResumeRequest
            // request is lateinit because the callback reads its own positionMillis.
            request = controller.resumeRequest(film) { resume ->
                started = controller.admit(film, null, if (resume) request.positionMillis else 0L)!!.resumeMillis
            }!!
            choose(request)
            return started
        }
        assertEquals(60_000L, answer { it.start(true) })
        assertEquals(0L, answer { it.start(false) })
        // After cancel, start(true) no longer calls the callback, so nothing is admitted.
        assertNull(answer { it.cancel(); it.start(true) })
    }

    @Test
    fun `details or episodes the provider fails to give`() {
        val controller = controller().also { home.open(it, fake.source) }
        val film = controller.index("movie", "El Río")
        // El Río has no details, yet it still plays from an address ending in /202.mp4.
        assertNull(controller.details(film))
        assertTrue(controller.admit(controller.entry(film)!!)!!.address.endsWith("/202.mp4"))
        val failure = assertFailsWith<XtreamReadFailure> { controller.episodes(controller.index("series", "Serie Rota")) }
        // A series the provider fails to read surfaces as XtreamReadFailure carrying the HTTP
        // status 500.
        assertEquals(500, failure.status)
    }

    @Test
    fun `progress in another list is not under this list's Continuar viendo`() {
        // Both lists serve the same M3U, so La Fuga exists in each and only the list it belongs to
        // tells them apart.
        val server = serve(mapOf("/a.m3u" to { it.reply(M3U) }, "/b.m3u" to { it.reply(M3U) })).also { closing += AutoCloseable { it.stop(0) } }
        val controller = controller()
        home.open(controller, SavedCatalogSource("m3u", "${server.base}/a.m3u"))
        val first = controller.record!!.id
        controller.watch(controller.index("movie", "La Fuga"), 60_000)
        assertEquals(1, controller.movieContinuePage("", false)!!.page.rows.size)

        home.open(controller, SavedCatalogSource("m3u", "${server.base}/b.m3u"))
        assertEquals(listOf("La Fuga"), controller.names("movie"))
        // Progress made on list a is absent from list b; reopening a by its id shows it again.
        assertEquals(0, controller.movieContinuePage("", false)!!.page.rows.size)
        controller.open(first)
        home.finished()
        assertEquals(1, controller.movieContinuePage("", false)!!.page.rows.size)
    }

    @Test
    fun `an M3U list's episodes stand under one series and play with it`() {
        // The episodes are listed as 2 then 1 under one series title; the test expects them back
        // in episode order under that single series.
        val list = "#EXTM3U\n" + listOf(2, 1).joinToString("") {
            "#EXTINF:-1 type=\"episode\" series-title=\"Los Vecinos\" season=\"1\" episode=\"$it\" group-title=\"Comedia\",Los Vecinos T1E$it\nhttp://127.0.0.1/v$it.mp4\n"
        }
        val server = serve(mapOf("/v.m3u" to { it.reply(list) })).also { closing += AutoCloseable { it.stop(0) } }
        val controller = controller().also { home.open(it, SavedCatalogSource("m3u", "${server.base}/v.m3u")) }
        assertEquals(listOf("Los Vecinos"), controller.names("series"))
        val episodes = controller.episodes(controller.index("series", "Los Vecinos"))
        assertEquals(listOf("Los Vecinos T1E1", "Los Vecinos T1E2"), controller.episodeRows(episodes).map { it.name })
        // An episode admits for playback when its series parent is passed with it.
        assertNotNull(controller.admit(episodes.entries.first(), episodes.parent))
    }
}
