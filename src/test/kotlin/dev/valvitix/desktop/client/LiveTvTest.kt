/*
 * Exercises live TV browsing through the controller against a local HTTP server that serves an M3U
 * list: categories, search, paging, favourites, recents, adult locking and a saved channel order.
 * The helpers below open the home's first list and wait for "Lista cargada.", read page rows by
 * name, and `play` admits an entry and then feeds it one snapshot whose token is the playback's
 * own intent. Each test builds its controller from a TestHome in the temp directory. The server is
 * stopped after every test. The served list has 52 extra music channels appended, so the Música
 * category needs a second page.
 */
package dev.valvitix.desktop.client

import com.sun.net.httpserver.HttpServer
import dev.valvitix.desktop.proof.PlaybackSnapshot
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A served M3U list: a news channel with a guide id, two sports channels, an adult one, a film and an adult film. */
internal val livePlaylist = """
    #EXTM3U
    #EXTINF:-1 tvg-id="news.es" group-title="Noticias",24 Horas
    http://127.0.0.1:9/1.ts
    #EXTINF:-1 group-title="Deportes",Deportes Uno
    http://127.0.0.1:9/2.ts
    #EXTINF:-1 group-title="Deportes",Deportes Dos
    http://127.0.0.1:9/3.ts
    #EXTINF:-1 group-title="XXX",Deportes de Noche
    http://127.0.0.1:9/4.ts
    #EXTINF:-1 type="movie" group-title="Cine",Película
    http://127.0.0.1:9/5.mp4
    #EXTINF:-1 type="movie" is-adult="1" group-title="Cine",Película X
    http://127.0.0.1:9/6.mp4
""".trimIndent()

/** Opens the home's first list (added for [address] if there is none) and waits for its catalog. */
internal fun TestHome.opened(address: String, controller: ClientController = controller()): ClientController {
    // Reuses the first saved list, so a second controller on the same home reopens what the first
    // one stored. Only an empty registry gets a new list pointing at address, which is why the
    // reopen test can pass an empty address.
    val id = controller.registry.load().lists.firstOrNull()?.id ?: controller.registry.add("Lista", SavedCatalogSource("m3u", address)).id
    controller.open(id)
    // finished() waits for the notice that ends the load. Any other message fails the test here,
    // rather than later at a page read.
    assertEquals("Lista cargada.", finished().message)
    return controller
}

/**
 * The !! makes the test fail when the controller returns no page for the request.
 */
internal fun ClientController.names(section: String, favorites: Boolean = false, category: String? = null, query: String = "", cursor: Long = 0L) =
    page(section, favorites, category, query, cursor)!!.page.rows.map { it.name }

/**
 * Recent rows wrap a catalog row, so their names are read through catalogRow.
 */
internal fun ClientController.recentNames(query: String = "") = recentPage(query)!!.page.rows.map { it.catalogRow.name }

/**
 * The name is used as a search query, which can match more rows than the named one (for example
 * "Deportes" matches three channels), so the exact name is picked from the results.
 */
internal fun ClientController.row(name: String) = page("live", false, null, name)!!.page.rows.first { it.name == name }

/** Admits the channel and reports it playing, as the player's snapshots do. */
internal fun ClientController.play(name: String, state: Int = 3): ClientController.Playback {
    // admit returns null when it refuses an entry, and assertNotNull turns that into a failure.
    // The snapshot's token is the context's intent, so the controller takes it as this playback's
    // own.
    val playback = assertNotNull(admit(entry(row(name).index)!!))
    snapshot(playback.context, PlaybackSnapshot(state, 0, playbackToken = playback.context.intent))
    return playback
}

class LiveTvTest {
    @TempDir
    lateinit var temp: Path
    /**
     * 52 channels: the first page holds 1 to 50 and the next cursor yields 51 and 52, as the
     * paging checks below expect.
     */
    private val music = (1..52).joinToString("") { "\n#EXTINF:-1 group-title=\"Música\",Música $it\nhttp://127.0.0.1:9/m$it.ts" }
    /**
     * One server per test instance, created with the class and stopped in stop().
     */
    private val server: HttpServer = serve(mapOf("/list.m3u" to { it.reply(livePlaylist + music) }))
    private val home by lazy { TestHome(temp) }

    @AfterEach
    fun stop() = server.stop(0)

    @Test
    fun `channels browse by category, search by name or group and page on`() {
        val controller = home.opened("${server.base}/list.m3u")
        // Categories appear in the order of first appearance. XXX is missing because adult content
        // starts locked, and Cine belongs to the movie section.
        assertEquals(listOf("Noticias", "Deportes", "Música"), controller.categories("live").map { it.name })
        assertEquals(listOf("Deportes Uno", "Deportes Dos"), controller.names("live", category = "Deportes"))
        // The query narrows within the category and ignores case: "dos" finds "Deportes Dos".
        assertEquals(listOf("Deportes Dos"), controller.names("live", category = "Deportes", query = "dos"))
        // The query also matches the group title: "noticias" finds "24 Horas" through its group.
        assertEquals(listOf("24 Horas"), controller.names("live", query = "noticias"))
        // Only "Película" is listed, because the adult film stays hidden while locked.
        assertEquals(listOf("Película"), controller.names("movie"))
        val first = controller.page("live", false, "Música", "")!!.page
        assertEquals((1..50).map { "Música $it" }, first.rows.map { it.name })
        assertEquals(listOf("Música 51", "Música 52"), controller.names("live", category = "Música", cursor = first.nextCursor!!))
        // The second page is the last one, so it has no next cursor.
        assertNull(controller.page("live", false, "Música", "", first.nextCursor!!)!!.page.nextCursor)
    }

    @Test
    fun `a favourite channel is under Favoritos after the repository reopens`() {
        val controller = home.opened("${server.base}/list.m3u")
        assertTrue(controller.toggleFavorite(controller.row("Deportes Uno").index)!!.favorite)
        assertEquals(listOf("Deportes Uno"), controller.names("live", favorites = true))
        // The controller is closed and the server stopped, so the reopened controller can only get
        // the list and the favourite from what the first one stored.
        controller.close(null)
        server.stop(0)
        val reopened = home.opened("", home.controller())
        assertEquals(listOf("Deportes Uno"), reopened.names("live", favorites = true))
        assertEquals(listOf("Deportes Uno"), reopened.names("live", favorites = true, category = "Deportes", query = "uno"))
    }

    @Test
    fun `a channel that plays is under Recientes, one still opening or superseded is not`() {
        val controller = home.opened("${server.base}/list.m3u")
        // A snapshot with state 1 records nothing. Only the default state of play() puts a channel
        // in recents.
        controller.play("24 Horas", state = 1)
        assertEquals(emptyList(), controller.recentNames())
        // Admitted but never reported. Admitting "Deportes Dos" next supersedes it, so its later
        // snapshot, even though it carries its own token, must record nothing.
        val superseded = assertNotNull(controller.admit(controller.entry(controller.row("Deportes Uno").index)!!))
        controller.play("Deportes Dos")
        controller.snapshot(superseded.context, PlaybackSnapshot(3, 0, playbackToken = superseded.context.intent))
        assertEquals(listOf("Deportes Dos"), controller.recentNames())
        controller.play("24 Horas")
        assertEquals(setOf("24 Horas", "Deportes Dos"), controller.recentNames().toSet())
        assertEquals(listOf("Deportes Dos"), controller.recentNames("deportes"))
    }

    @Test
    fun `a locked adult channel stays out of every filter`() {
        val controller = home.opened("${server.base}/list.m3u")
        val adult = "Deportes de Noche"
        // Sets and verifies a PIN, each with a callback that accepts. adultChanged then lets the
        // controller show the adult channel in every view.
        assertTrue(controller.adult.setPin("1234".toCharArray()) { true })
        assertTrue(controller.adult.verify("1234".toCharArray()) { true })
        controller.adultChanged()
        // The favourite and the recent are stored while unlocked, so the lock must hide entries
        // that are already saved.
        controller.toggleFavorite(controller.row(adult).index)
        controller.play(adult)
        val views = {
            listOf(
                adult in controller.names("live"),
                adult in controller.names("live", favorites = true),
                adult in controller.recentNames(),
                adult in controller.names("live", query = "deportes"),
                adult in controller.names("live", category = "XXX"),
                "XXX" in controller.categories("live").map { it.name },
            )
        }
        // The same six checks run before and after the lock, and each one must flip.
        assertEquals(List(6) { true }, views())
        controller.lockAdult()
        assertEquals(List(6) { false }, views())
    }

    @Test
    fun `a saved channel order over two channels that share a link lists each channel once`() {
        // "Aurora TV" and "Cometa Música" share one link. The saved order must still give four
        // channels, each listed once.
        val shared = "#EXTM3U\n#EXTINF:-1,Aurora TV\nhttp://127.0.0.1:9/canal-a.ts\n#EXTINF:-1,Brisa\nhttp://127.0.0.1:9/b.ts\n" +
            "#EXTINF:-1,Cometa Música\nhttp://127.0.0.1:9/canal-a.ts\n#EXTINF:-1,Delta\nhttp://127.0.0.1:9/d.ts"
        val list = serve(mapOf("/shared.m3u" to { it.reply(shared) }))
        try {
            val controller = home.opened("${list.base}/shared.m3u")
            // The order is a setting, kept in the Windows user's settings file.
            windowsUser {
                val entries = controller.orderEntries()
                val brisa = entries.first { it.name == "Brisa" }.key
                // Moves Brisa to the front with an accepting predicate and saves the resulting
                // keys; saveChannelOrder returns true once the order is stored.
                assertTrue(controller.saveChannelOrder(ChannelOrdering.move(entries, brisa, ChannelOrdering.Move.FIRST) { true }.map { it.key }))
                assertEquals(listOf("Brisa", "Aurora TV", "Cometa Música", "Delta"), controller.names("live"))
                assertEquals(4, controller.orderEntries().size)
            }
        } finally {
            list.stop(0)
        }
    }
}
