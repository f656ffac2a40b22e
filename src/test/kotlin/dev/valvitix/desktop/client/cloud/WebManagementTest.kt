package dev.valvitix.desktop.client.cloud

import dev.valvitix.core.security.ListPin
import dev.valvitix.core.security.ListPinVault
import dev.valvitix.core.util.Hex
import dev.valvitix.desktop.client.ListEditorSubmission
import dev.valvitix.desktop.client.SavedCatalogSource
import dev.valvitix.desktop.client.TestHome
import dev.valvitix.desktop.client.WebManagementDialog
import dev.valvitix.desktop.client.edt
import dev.valvitix.desktop.client.parts
import dev.valvitix.desktop.client.showingDialog
import dev.valvitix.desktop.client.cloud.CloudStandIn.Companion.DEVICE
import java.awt.GraphicsEnvironment
import java.awt.Window
import java.nio.file.Path
import javax.swing.AbstractButton
import javax.swing.JFrame
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/**
 * Web management and the edition against the cloud stand-in, with the controller as the remote
 * list executor as the window joins them.
 */
class WebManagementTest {
    @TempDir
    lateinit var dir: Path
    private val home by lazy { TestHome(dir) }
    /**
     * Saving "Casa" gives each test one existing list. In the add test, Playa then becomes the
     * second list and Campo would be the third.
     */
    private val controller by lazy { home.controller().apply { save(ListEditorSubmission(null, 0, "Casa", m3u("casa"))) } }
    /**
     * Kept as a Lazy object rather than only a delegate, so stop can ask isInitialized without
     * launching the process.
     */
    private val started = lazy { CloudStandIn(dir, home.protector) }
    private val cloud by started
    /** As the sync cycle calls the cloud, after enrolling. */
    private val calls by lazy {
        val client = cloud.client().apply { enroll(CloudStandIn.WEB_KEY, GrnAccount.appVersion) }
        ManagementCalls { op, body -> client.call(op, body) }
    }

    @AfterEach
    fun stop() {
        // Reading cloud in a test that never used it would start python only to kill it again.
        if (started.isInitialized()) cloud.close()
    }

    private fun m3u(name: String) = SavedCatalogSource("m3u", "http://127.0.0.1:9/$name.m3u")

    @Test
    fun `a remote add job adds and reports a list and one past the free limit finishes with limit`() {
        cloud.write("jobs.json", """[
            {"id": "job-1", "command": {"op": "add", "name": "Playa", "source": {"kind": "m3u", "address": "http://127.0.0.1:9/playa.m3u"}}},
            {"id": "job-2", "command": {"op": "add", "name": "Campo", "source": {"kind": "m3u", "address": "http://127.0.0.1:9/campo.m3u"}}}
        ]""")
        val runner = ManagementJobRunner(ManagementReceipts(dir.resolve("cloud"), home.protector), controller)
        // A lambda, so each step builds the snapshot from the lists as the previous job left them.
        val snapshot = { ManagementSnapshot.build(controller.lists().lists, GrnAccount.savedListLimit(), ManagementSnapshot::catalogReady) }

        // Each step handles one queued job and returns its outcome. With Casa and Playa saved, the
        // count is 2, which equals the limit checked below, so Campo is refused with "limit".
        assertEquals(ManagementJobRunner.Outcome("add", "saved", "Playa"), runner.step(calls, snapshot))
        assertEquals(ManagementJobRunner.Outcome("add", "limit", "Campo"), runner.step(calls, snapshot))
        // Once both jobs are consumed, the queue is empty and step returns null.
        assertNull(runner.step(calls, snapshot))

        val lists = controller.lists().lists
        assertEquals(listOf("Casa", "Playa"), lists.map { it.name })
        val jobs = cloud.state().getAsJsonObject("jobs")
        assertEquals(listOf("saved", "limit"), listOf("job-1", "job-2").map { jobs.getAsJsonObject(it)["code"].asString })
        val reported = cloud.device().getAsJsonObject("snapshot")
        assertEquals(lists.map { it.id }, reported.getAsJsonArray("lists").map { it.asJsonObject["id"].asString })
        assertEquals(2, reported["limit"].asInt)
    }

    @Test
    fun `a PIN set on the server reaches the list's vault`() {
        val id = controller.lists().lists.single().id
        val pin = ListPin.create("2468")
        // The PIN is hashed locally with ListPin.create, so only salt, hash and iterations travel.
        // The later verify of "2468" shows the record arrived intact.
        cloud.write("pin-commands.json", """[{"v": 1, "listId": "$id", "revision": 1, "op": "set", "algorithm": "pbkdf2-sha1",
            "iterations": ${ListPin.ITERATIONS}, "salt": "${Hex.encode(pin.salt)}", "hash": "${Hex.encode(pin.hash)}", "requireOnOpen": true}]""")

        // The step returns how many commands it applied, here the single one for revision 1.
        assertEquals(1, PinWebSync(controller.vault) { DEVICE }.step(calls, listOf(id)))

        assertSame(ListPinVault.Verdict.Granted, controller.vault.verify(id, "2468"))
        assertTrue(controller.vault.requiresPinOnOpen(id))
        // Results are keyed by list id and revision, so this command's key is the id followed by
        // "#1".
        assertEquals("applied", cloud.device().getAsJsonObject("pinResults")["$id#1"].asString)
        assertTrue(cloud.device().getAsJsonObject("pins").getAsJsonObject(id)["protected"].asBoolean)
    }

    @Test
    fun `a refused licence keeps the free edition`() {
        // The cloud refuses every licence and no signing key ships in the tree, so the edition
        // GrnAccount decides with is the free one.
        assertEquals(404, assertFailsWith<GrnCloudClient.Failure> { cloud.client().license() }.status)
        assertEquals(GrnLicense.FREE_LIST_LIMIT, GrnAccount.savedListLimit())
    }

    @Test
    fun `without this computer's Windows account a sync cycle says it will try again`() {
        val states = ArrayList<GrnManagementSync.State>()
        // The states are collected in order: the first must be the checking one, and the last is
        // the failure shown to the user.
        GrnManagementSync({ controller.lists().lists }, { states += it }, executor = controller).synchronizeOnce()
        assertTrue(states.first().checking)
        assertFalse(states.last().connected || states.last().checking)
        assertEquals("No se pudo sincronizar la gestión web. Se volverá a comprobar; tus listas siguen disponibles.", states.last().message)
    }

    @Test
    fun `without a reactivation handler a blocked state shows no Reactivar button`() {
        // The test is skipped rather than failed when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display")
        // The windows open now are recorded, so showingDialog can pick out the one that appears
        // after show.
        val before = Window.getWindows().toList()
        // As the window opens it before its sync has started.
        SwingUtilities.invokeLater { WebManagementDialog.show(JFrame(), null, onSyncNow = {}) }
        val dialog = showingDialog(before)
        val shown = edt {
            // canReactivate is set to true, so if the button is absent, the state did not hide it.
            WebManagementDialog.update(GrnManagementSync.State(blocked = true, canReactivate = true))
            // The button texts are read and the dialog is disposed on the event thread, before the
            // assertion runs off it.
            parts(dialog).filterIsInstance<AbstractButton>().filter { it.isVisible }.map { it.text }.also { dialog.dispose() }
        }
        assertFalse("Reactivar gestión web" in shown)
    }
}
