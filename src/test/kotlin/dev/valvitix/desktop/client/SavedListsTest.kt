/*
 * Exercises saved lists and list PINs through the controller, against a server with two M3U lists
 * and a path that answers 404. Every save carries the registry revision it read, and a stale
 * revision is refused with SavedListChanged. A save that changes the connection returns an edit
 * whose apply loads the new source, and the stored source changes only once that load succeeds.
 * The PIN test runs the Swing prompt on the event thread and answers each new dialog by typing and
 * clicking its labelled buttons. The dialogs already answered are remembered so the same one is
 * never taken twice.
 */
package dev.valvitix.desktop.client

import dev.valvitix.core.security.ListPinVault
import java.awt.GraphicsEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Issue 5: saved lists (J2, J3) and list PINs (J10) through the controller. */
class SavedListsTest {
    @TempDir
    lateinit var dir: Path
    private val home by lazy { TestHome(dir) }
    private val controller by lazy { home.controller() }
    private val server = serve(
        mapOf(
            "/a.m3u" to { it.reply("#EXTM3U\n#EXTINF:-1 group-title=\"Noticias\",Uno\nhttp://127.0.0.1/1.ts\n") },
            "/b.m3u" to { it.reply("#EXTM3U\n#EXTINF:-1,Dos\nhttp://127.0.0.1/2.ts\n#EXTINF:-1,Tres\nhttp://127.0.0.1/3.ts\n") },
            "/gone.m3u" to { it.reply("", 404) },
        ),
    )

    @AfterEach
    fun stop() = server.stop(0)

    private fun m3u(path: String) = SavedCatalogSource("m3u", server.base + path)
    /**
     * A null id saves a new list. The revision is read fresh on each call, so plain adds are never
     * stale.
     */
    private fun add(name: String, path: String = "/a.m3u") =
        controller.save(ListEditorSubmission(null, controller.lists().revision, name, m3u(path)))
    /**
     * single() fails unless exactly one list is saved.
     */
    private fun only() = controller.lists().lists.single()

    @Test
    fun `J2 a list is added and shown, and the free edition refuses a third`() {
        // save returns null when there is no load to run afterwards.
        assertNull(add("Casa"))
        // A blank name on add is stored as "Lista 2" here, the second list.
        assertNull(add(" "))
        val state = controller.lists()
        assertEquals(listOf("Casa" to m3u("/a.m3u"), "Lista 2" to m3u("/a.m3u")), state.lists.map { it.name to it.source })
        // The limit is 2. The third add throws and leaves the state as it was.
        assertEquals(2, state.limit)
        assertFalse(state.canAdd)
        assertFailsWith<SavedListLimitReached> { add("Tercera") }
        assertEquals(state, controller.lists())
    }

    @Test
    fun `J3 rename, a new connection kept only once it loads, and removal with its folder`() {
        add("Casa")
        val record = only()
        // A rename with the same source needs no load, so save returns null.
        assertNull(controller.save(ListEditorSubmission(record.id, controller.lists().revision, "Salón", record.source)))
        assertEquals("Salón", only().name)

        // A link that fails to load leaves the old connection saved.
        val failing = assertNotNull(controller.save(ListEditorSubmission(record.id, controller.lists().revision, "Salón", m3u("/gone.m3u"))))
        assertTrue(failing.apply(failing.source))
        assertFalse(home.finished().busy)
        assertNull(controller.catalog)
        assertEquals(m3u("/a.m3u"), only().source)

        val edit = assertNotNull(controller.save(ListEditorSubmission(record.id, controller.lists().revision, "Sala", m3u("/b.m3u"))))
        // Before apply, the new name is already saved but the source is still the old one.
        assertEquals("Sala" to m3u("/a.m3u"), only().let { it.name to it.source })
        assertTrue(edit.apply(edit.source))
        assertEquals("Lista cargada.", home.finished().message)
        assertEquals(m3u("/b.m3u"), only().source)
        // /b.m3u holds two channels.
        assertEquals(2L, controller.catalog?.catalog?.count)
        // A second apply of the same edit is refused.
        assertFalse(edit.apply(edit.source))

        // The list's folder exists until removal deletes it.
        assertTrue(Files.isDirectory(record.repositoryRoot))
        assertTrue(controller.remove(record.id, controller.lists().revision))
        assertEquals(emptyList(), controller.lists().lists)
        assertNull(controller.record)
        assertFalse(Files.exists(record.repositoryRoot))
    }

    @Test
    fun `a renamed list whose new connection fails to load keeps its catalog`() {
        add("Casa", "/b.m3u")
        val record = only()
        controller.open(record.id)
        assertEquals("Lista cargada.", home.finished().message)
        // With a catalog already open, a failing new connection still saves the new name but keeps
        // the source and the loaded catalog.
        val edit = assertNotNull(controller.save(ListEditorSubmission(record.id, controller.lists().revision, "Salón", m3u("/gone.m3u"))))
        assertTrue(edit.apply(edit.source))
        assertFalse(home.finished().busy)
        assertEquals("Salón" to m3u("/b.m3u"), only().let { it.name to it.source })
        assertEquals(2L, controller.catalog?.catalog?.count)
        assertEquals(listOf("Dos", "Tres"), controller.names("live"))
    }

    @Test
    fun `a stale revision, a blank name on edit and an invalid link are refused`() {
        add("Casa")
        val record = only()
        // The revision is taken before the rename, which changes it, so every later save or
        // removal that uses it is refused.
        val stale = controller.lists().revision
        controller.save(ListEditorSubmission(record.id, stale, "Salón", record.source))
        assertFailsWith<SavedListChanged> { controller.save(ListEditorSubmission(record.id, stale, "Cocina", m3u("/b.m3u"))) }
        controller.open(record.id)
        assertEquals("Lista cargada.", home.finished().message)
        assertFailsWith<SavedListChanged> { controller.remove(record.id, stale) }
        assertEquals("Salón" to m3u("/a.m3u"), only().let { it.name to it.source })
        // The refused removal kept the list's catalog.
        assertEquals(1L, controller.catalog?.catalog?.count)
        assertTrue(Files.isDirectory(record.repositoryRoot))

        // On an edit, a blank name is refused outright rather than given a default.
        assertFailsWith<IllegalArgumentException> { controller.save(ListEditorSubmission(record.id, controller.lists().revision, "  ", record.source)) }
        // An ftp scheme, a link with no host and a bare word are all refused when the source is
        // built.
        for (link in listOf("ftp://127.0.0.1/a.m3u", "http:///a.m3u", "lista")) {
            assertFailsWith<IllegalArgumentException> { SavedCatalogSource("m3u", link) }
        }
        // An Xtream address that carries a query is refused.
        assertFailsWith<IllegalArgumentException> { SavedCatalogSource("xtream", server.base + "?username=a", "a", "b") }
        assertEquals("Salón", only().name)
    }

    @Test
    fun `J10 a list asking for its PIN on open is let in only with the right PIN, and removal drops the PIN`() {
        // Skipped on a JVM without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the PIN prompt needs a display")
        add("Casa")
        val id = only().id
        val vault = controller.vault
        val parent = JPanel()
        // With the PIN set but not required on open, require() lets the open through without a
        // prompt.
        assertTrue(vault.set(id, "2468", requireOnOpen = false))
        // Without the open option, opening asks nothing.
        assertTrue(ListPinPrompts.require(parent, vault, id, forOpen = true))
        assertTrue(vault.setRequireOnOpen(id, true))
        // The prompt runs on the event thread, as the window asks it there.
        val opening = { CompletableFuture<Boolean>().also { SwingUtilities.invokeLater { it.complete(ListPinPrompts.require(parent, vault, id, forOpen = true)) } } }
        val gate = opening()
        // A wrong PIN and then the right one end in an accepted open.
        answer("1357")
        answer("2468")
        assertTrue(gate.get(10, TimeUnit.SECONDS))
        // A wrong PIN shows the prompt again with the vault's count, in the language the JVM's
        // I18n holds (another test may have switched it to English); cancelling refuses.
        val refused = opening()
        answer("1357")
        // The texts read before the cancel must include the remaining-attempts message, compared
        // in whatever language I18n holds.
        assertTrue(answer(null).any { I18n.tr("PIN incorrecto. Intentos restantes: 4.") in it })
        assertFalse(refused.get(10, TimeUnit.SECONDS))

        assertTrue(controller.remove(id, controller.lists().revision))
        // A fresh vault over the same file shows that the removal also dropped the PIN.
        assertFalse(ListPinVault(FileListPinStorage(dir.resolve("list-pins.properties"))).isProtected(id))
    }

    /** Prompts already answered. */
    private val answered = HashSet<JDialog>()

    /**
     * Waits for the next PIN prompt, types [pin] and continues, or cancels when null; returns the
     * prompt's texts as they stood before the answer.
     */
    private fun answer(pin: String?): List<String> {
        // showingDialog skips the dialogs already answered, so a prompt that is still closing is
        // not taken again.
        val dialog = showingDialog(answered)
        answered += dialog
        // edt runs the block on the event thread and returns its result.
        return edt {
            val all = parts(dialog)
            val texts = all.filterIsInstance<JLabel>().map { it.text.orEmpty() }
            pin?.let { text -> all.filterIsInstance<JPasswordField>().single().text = text }
            // The button is chosen by its translated label; single() fails if none matches or more
            // than one does.
            all.filterIsInstance<AbstractButton>().single { b -> b.text == I18n.tr(if (pin == null) "Cancelar" else "Continuar") }.doClick()
            texts
        }
    }
}
