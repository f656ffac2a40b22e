package dev.valvitix.desktop.client

import dev.valvitix.core.sources.NetworkSource
import dev.valvitix.desktop.client.identity.IdentityUnavailableException
import dev.valvitix.desktop.client.identity.InstallationIdentity
import dev.valvitix.desktop.client.identity.InstallationIdentityStore
import dev.valvitix.desktop.proof.PlaybackSnapshot
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.awt.event.MouseEvent
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.JList
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Runs [block] as under a Windows user: settings live in %LOCALAPPDATA%\ValviTix, and surefire
 * gives the test JVM a LOCALAPPDATA in target/ (pom.xml). os.name is switched only around the
 * block, so no socket, process or native library starts while it reads Windows.
 */
internal fun <T> windowsUser(block: () -> T): T {
    val name = System.getProperty("os.name")
    System.setProperty("os.name", "Windows 10")
    try {
        return block()
    } finally {
        System.setProperty("os.name", name)
    }
}

class SettingsTest {
    @TempDir
    lateinit var dir: Path
    private val server = serve(mapOf(
        "/list.m3u" to { it.reply(M3U) },
        "/player_api.php" to { it.reply("""{"user_info":{"auth":0}}""", type = "application/json") },
    ))
    private val home by lazy { TestHome(dir) }
    private val controller by lazy { home.controller() }

    @AfterEach
    fun stop() = server.stop(0)

    private fun openList(): String {
        controller.save(ListEditorSubmission(null, 0, "Casa", SavedCatalogSource("m3u", "${server.base}/list.m3u")))
        val id = controller.lists().lists.single().id
        controller.open(id)
        assertEquals("Lista cargada.", home.finished().message)
        return id
    }

    private fun live(favorites: Boolean = false) = controller.page("live", favorites, null, "")!!.page.rows.map { it.name }

    @Test
    fun `clearing TV recents empties Recientes and keeps lists and favourites`() {
        val id = openList()
        val first = controller.page("live", false, null, "")!!.page.rows.first()
        controller.toggleFavorite(first.index)
        val playback = controller.admit(controller.entry(first.index)!!)!!
        controller.snapshot(playback.context, PlaybackSnapshot(state = 3, timeMillis = 0, playbackToken = playback.context.intent))
        assertEquals(listOf("Uno"), controller.recentPage("")!!.page.rows.map { it.catalogRow.name })

        assertTrue(controller.clearRecents().cleared)

        assertEquals(emptyList(), controller.recentPage("")!!.page.rows)
        assertEquals(listOf(id), controller.lists().lists.map { it.id })
        assertEquals(listOf("Uno"), live(favorites = true))
    }

    @Test
    fun `hidden categories and a saved channel order change the live view`() {
        openList()
        windowsUser {
            assertTrue(controller.saveHiddenCategories(mapOf("live" to setOf("Deportes"))), "LOCALAPPDATA comes from surefire")
            assertEquals(listOf("Noticias"), controller.categories("live").map { it.name })
            assertEquals(listOf("Uno", "Dos"), live())
            val order = controller.orderEntries()
            assertEquals(listOf(true, true, false), order.map { it.visible })

            assertTrue(controller.saveChannelOrder(order.map { it.key }.reversed()))
            assertEquals(listOf("Dos", "Uno"), live())

            assertTrue(controller.saveChannelOrder(null))
            assertTrue(controller.saveHiddenCategories(emptyMap()))
            assertEquals(listOf("Uno", "Dos", "Tres"), live())
        }
    }

    @Test
    fun `in Categorías visibles a click below the last row changes no category`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display")
        openList()
        val saved = CompletableFuture<Map<String, Set<String>>>()
        val before = Window.getWindows().toList()
        SwingUtilities.invokeLater {
            CategoryVisibilityDialog.show(JFrame(), controller.hiddenCategories(), { section, reply -> reply(controller.allCategories(section)) }, saved::complete)
        }
        val dialog = showingDialog(before)
        edt {
            val list = parts(dialog).filterIsInstance<JList<*>>().single()
            val last = list.getCellBounds(1, 1)
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, last.x + 20, last.y + last.height + 20, 1, false, MouseEvent.BUTTON1))
            parts(dialog).filterIsInstance<AbstractButton>().single { it.text == "Guardar" }.doClick()
        }
        assertEquals(emptySet(), saved.get(10, TimeUnit.SECONDS)["live"])
    }

    @Test
    fun `the free edition keeps the default accent and list styles`() {
        // GrnAccount's licence cannot be read here (no DPAPI, no bundled key): the free edition's
        // fail-closed path, as on a computer without a licence.
        windowsUser {
            assertTrue(I18n.saveSetting("accent", "teal"))
            assertTrue(ClientListStyles.save("list-legacy", ClientListStyles.Style(ClientListStyles.Icon.STAR, ClientAccent.Option.ROSE)))

            assertFalse(ClientAccent.mayChoose())
            assertEquals(ClientAccent.Option.ORANGE, ClientAccent.effective())
            assertNull(ClientListStyles.read("list-legacy"))
        }
    }

    @Test
    fun `the diagnosis reports a reachable M3U and a refused Xtream login`() {
        val doctor = SourceConnectionDoctor()
        assertEquals(
            "Cabecera M3U reconocida. Esta comprobación no valida el catálogo ni la reproducción.",
            doctor.diagnose(NetworkSource("m3u", "${server.base}/list.m3u")).userMessage(),
        )
        assertEquals(
            "El servidor rechaza el acceso Xtream. Revisa los datos o consulta al proveedor.",
            doctor.diagnose(NetworkSource("xtream", server.base, "ana", "clave")).userMessage(),
        )
    }

    @Test
    fun `the device ID survives a restart and its key shows only under capture protection`() {
        val folder = dir.resolve("identity")
        val identity = InstallationIdentityStore(folder, home.protector).get()
        assertEquals(identity.mac, InstallationIdentityStore(folder, home.protector).get().mac)
        assertEquals(identity.revealKey(), InstallationIdentityStore(folder, home.protector).get().revealKey())
        // A record this user cannot unprotect is refused, never replaced by a new identity.
        assertFailsWith<IdentityUnavailableException> { InstallationIdentityStore(folder, TestProtector()).get() }

        val state = DeviceDialogState().apply { acceptLoaded(identity) }
        assertFalse(state.reveal(focused = true) { false })
        assertFalse(state.reveal(focused = false) { true })
        assertFalse(state.revealed)
        assertTrue(state.reveal(focused = true) { true })
        assertEquals(identity.revealKey(), String(state.paintingSnapshot()!!))
        assertTrue(InstallationIdentity.validMac(identity.mac))
    }

    private companion object {
        val M3U = """
            #EXTM3U
            #EXTINF:-1 group-title="Noticias",Uno
            http://127.0.0.1:9/uno.ts
            #EXTINF:-1 group-title="Noticias",Dos
            http://127.0.0.1:9/dos.ts
            #EXTINF:-1 group-title="Deportes",Tres
            http://127.0.0.1:9/tres.ts
        """.trimIndent()
    }
}
