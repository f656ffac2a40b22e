/*
 * Drives list opening through the controller against local HTTP servers and an Xtream fake: M3U
 * and Xtream loads, refusals shown with the user's message, a cancelled refresh, a cancellation at
 * the repository's commit, and a redirect that needs consent. Every controller and server is added
 * to `closing` when it is created and closed in reverse order after the test, so controllers made
 * after a server shut down before it stops. The M3U constant and the `open` and `names` helpers at
 * the end are shared by other tests in the package.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.sources.PlaylistEntry
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Issue 6 (J4): open a list and load its catalog, through the controller as the window drives it. */
class OpenListTest {
    @TempDir
    lateinit var dir: Path
    private val home by lazy { TestHome(dir) }
    private val closing = ArrayList<AutoCloseable>()

    /**
     * The shutdown is registered up front, so each controller stops even when an assertion fails
     * before the test ends.
     */
    private fun controller() = home.controller().also { closing += AutoCloseable { it.shutdown {} } }

    /**
     * Reverse order closes the most recently created resources first.
     */
    @AfterEach
    fun end() = closing.asReversed().forEach { it.close() }

    @Test
    fun `an M3U list opens with its entries by kind`() {
        val server = serve(mapOf("/lista.m3u" to { it.reply(M3U) })).also { closing += AutoCloseable { it.stop(0) } }
        val controller = controller()
        // open adds the source as a new list and returns the notice that ends its load.
        assertEquals("Lista cargada.", home.open(controller, SavedCatalogSource("m3u", "${server.base}/lista.m3u")).message)
        assertEquals(listOf("Canal Uno", "Canal Dos"), controller.names("live"))
        // Only the live groups appear; Cine and Series belong to the film and the episode.
        assertEquals(listOf("Noticias", "Música"), controller.categories("live").map { it.name })
        assertEquals(listOf("La Fuga"), controller.names("movie"))
        // The episode is listed under its series-title "Casa", not under its own entry name "Casa
        // 1x02".
        assertEquals(listOf("Casa"), controller.names("series"))
    }

    @Test
    fun `an Xtream list loads channels, films and series, and the next start reopens it without a download`() {
        val fake = XtreamFake().also(closing::add)
        val first = controller()
        assertEquals("Lista cargada.", home.open(first, fake.source).message)
        val shown = listOf("live", "movie", "series").map(first::names)
        assertEquals(listOf(listOf("Canal Uno", "Deporte Dos"), listOf("La Fuga", "El Río", "Fuga Final"), listOf("Casa Nueva", "Serie Rota")), shown)
        // The first controller is shut down before the second opens the same home.
        first.shutdown {}

        // The fake's request count is taken after the first load. The second open must leave it
        // unchanged, which shows that the stored catalog is reused.
        val asked = fake.requests.get()
        val second = controller()
        // Opens the list that the first controller left selected.
        second.open(second.lists().selected!!.id)
        assertEquals("Lista cargada.", home.finished().message)
        assertEquals(shown, listOf("live", "movie", "series").map(second::names))
        assertEquals(asked, fake.requests.get())
    }

    @Test
    fun `a wrong Xtream password is refused with the user's message`() {
        val fake = XtreamFake().also(closing::add)
        val controller = controller()
        // copy changes only the password; the rest of the fake's source stays valid.
        val notice = home.open(controller, fake.source.copy(password = "otra"))
        assertEquals("El servidor rechaza el acceso Xtream. Revisa los datos o consulta al proveedor.", notice.message)
        // After a refusal no catalog is loaded.
        assertNull(controller.catalog)
    }

    @Test
    fun `a web page or an HLS manifest is refused with the user's message`() {
        val server = serve(
            mapOf(
                "/web" to { it.reply("<!DOCTYPE html>\n<html><body>Hola</body></html>", type = "text/html") },
                "/hls" to { it.reply("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\nseg1.ts\n") },
            ),
        ).also { closing += AutoCloseable { it.stop(0) } }
        val controller = controller()
        assertEquals("El enlace devuelve una página web, no una lista.", home.open(controller, SavedCatalogSource("m3u", "${server.base}/web")).message)
        assertNull(controller.catalog)
        // The HLS body begins with #EXTM3U like a list, yet it is refused as a video manifest.
        assertEquals("Es un manifiesto de vídeo HLS, no una lista de catálogo.", home.open(controller, SavedCatalogSource("m3u", "${server.base}/hls")).message)
        assertNull(controller.catalog)
    }

    @Test
    fun `a cancelled update keeps the previous catalog`() {
        // The flag switches the same path from the full list to a slow stream once the first open
        // is done.
        val slow = AtomicBoolean(false)
        val reached = CountDownLatch(1)
        val server = serve(
            mapOf(
                "/lista.m3u" to { exchange ->
                    if (!slow.get()) exchange.reply(M3U) else {
                        // A provider that keeps sending one new channel every 50 ms.
                        exchange.sendResponseHeaders(200, 0)
                        exchange.responseBody.write("#EXTM3U\n".toByteArray())
                        // The latch tells the test that the refresh has reached the server before
                        // it cancels. 400 writes at 50 ms each keep the download open for about 20
                        // s.
                        reached.countDown()
                        repeat(400) { n ->
                            exchange.responseBody.write("#EXTINF:-1,Nuevo $n\nhttp://127.0.0.1/n$n.ts\n".toByteArray())
                            exchange.responseBody.flush()
                            Thread.sleep(50)
                        }
                    }
                },
            ),
        ).also { closing += AutoCloseable { it.stop(0) } }
        val controller = controller()
        home.open(controller, SavedCatalogSource("m3u", "${server.base}/lista.m3u"))
        slow.set(true)
        // refresh returns true when the update starts.
        assertTrue(controller.refresh(CatalogOperation.REFRESH))
        assertTrue(reached.await(30, TimeUnit.SECONDS))
        controller.cancel()
        // The cancel ends the update with this notice, and the channels from the first load
        // remain.
        assertEquals("Actualización cancelada. Se conserva la lista anterior.", home.finished().message)
        assertEquals(listOf("Canal Uno", "Canal Dos"), controller.names("live"))
    }

    @Test
    fun `an update cancelled at its commit leaves the previous catalog's pointer for its cleanup`() {
        // Uses the repository directly, under "catalog" in the temp directory and with the home's
        // protector.
        val repository = PersistentCatalogRepository(dir.resolve("catalog"), home.protector)
        val source = SavedCatalogSource("m3u", "http://127.0.0.1:9/lista.m3u")
        // Each promote fills a fresh candidate with one entry and promotes it. commitGuard
        // receives the commit step, and by default it simply runs it.
        fun promote(name: String, commitGuard: (() -> Unit) -> Unit = { it() }) = repository.promote(
            repository.createCandidate().apply { append(PlaylistEntry(name, "", "http://127.0.0.1:9/$name.ts")) }, source, {}, commitGuard,
        )
        // The first catalog is closed at once. The second stays open until the test ends, and its
        // `previous` points at the first.
        promote("Uno").close()
        val second = promote("Dos").also { closing += it }
        // The guard throws without running the commit, so "Tres" is never committed.
        // cleanupPrevious on the second's previous pointer must still succeed afterwards.
        assertFailsWith<CancellationException> { promote("Tres") { throw CancellationException() } }
        assertTrue(repository.cleanupPrevious(second.previous!!))
    }

    @Test
    fun `a redirect to another port asks for consent and loads once allowed`() {
        val target = serve(mapOf("/lista.m3u" to { it.reply(M3U) })).also { closing += AutoCloseable { it.stop(0) } }
        val origin = serve(
            mapOf(
                "/lista.m3u" to { exchange ->
                    exchange.responseHeaders.add("Location", "${target.base}/lista.m3u")
                    // -1 sends the 302 with no body; Location points at the server on the other
                    // port.
                    exchange.sendResponseHeaders(302, -1)
                },
            ),
        ).also { closing += AutoCloseable { it.stop(0) } }
        val controller = controller()
        // The first open stops at the consent notice and loads no catalog.
        assertEquals("La lista solicita permiso para una redirección.", home.open(controller, SavedCatalogSource("m3u", "${origin.base}/lista.m3u")).message)
        assertNull(controller.catalog)
        // The retry handle arrives on the home's redirects queue, waited for up to 30 seconds.
        val retry = home.redirects.poll(30, TimeUnit.SECONDS)!!
        assertTrue(retry.canRetry())
        // Retrying after consent follows the redirect and loads the target's list.
        retry.retry()
        assertEquals("Lista cargada.", home.finished().message)
        assertEquals(listOf("Canal Uno", "Canal Dos"), controller.names("live"))
    }
}

/**
 * One live news channel, one film marked by tvg-type, one episode carrying series-title, season
 * and episode, and one live music channel.
 */
internal const val M3U = """#EXTM3U
#EXTINF:-1 tvg-id="uno.es" group-title="Noticias",Canal Uno
http://127.0.0.1/uno.ts
#EXTINF:-1 tvg-type="movie" group-title="Cine",La Fuga
http://127.0.0.1/fuga.mkv
#EXTINF:-1 type="episode" series-title="Casa" season="1" episode="2" group-title="Series",Casa 1x02
http://127.0.0.1/casa-102.mp4
#EXTINF:-1 group-title="Música",Canal Dos
http://127.0.0.1/dos.ts
"""

/** Adds [source] as a list, opens it and returns the notice that ends its load. */
internal fun TestHome.open(controller: ClientController, source: SavedCatalogSource): ImportNotice {
    // Each call adds another list named "Lista", so two opens in one test leave two saved lists.
    controller.open(controller.registry.add("Lista", source).id)
    return finished()
}

/**
 * An overload without favourites or cursor, always asking for the first page of non-favourite
 * rows.
 */
internal fun ClientController.names(section: String, category: String? = null, query: String = ""): List<String> =
    page(section, false, category, query)!!.page.rows.map { it.name }
