package dev.valvitix.desktop.client.adult

import dev.valvitix.desktop.client.ClientController
import dev.valvitix.desktop.client.TestHome
import dev.valvitix.desktop.client.base
import dev.valvitix.desktop.client.livePlaylist
import dev.valvitix.desktop.client.names
import dev.valvitix.desktop.client.opened
import dev.valvitix.desktop.client.reply
import dev.valvitix.desktop.client.row
import dev.valvitix.desktop.client.serve
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AdultPinServiceTest {
    @TempDir
    lateinit var temp: Path
    private val server = serve(mapOf("/list.m3u" to { it.reply(livePlaylist) }))
    private val controller by lazy { TestHome(temp).opened("${server.base}/list.m3u") }

    @AfterEach
    fun stop() = server.stop(0)

    /** A PIN action as the window runs it: on the controller's service, then the views are marked changed. */
    private fun pin(action: AdultPinService.() -> Boolean): Boolean = controller.adult.action().also { controller.adultChanged() }
    private fun set(pin: String) = pin { setPin(pin.toCharArray()) { true } }
    private fun verify(pin: String) = pin { verify(pin.toCharArray()) { true } }

    /** Whether the adult channel and the adult film are in the live and film views. */
    private fun ClientController.shown() = ("Deportes de Noche" in names("live")) to ("Película X" in names("movie"))

    @Test
    fun `adult content shows once the PIN is verified and a relock hides it and ends its playback`() {
        assertEquals(false to false, controller.shown())
        assertTrue(set("1234"))
        assertEquals(false to false, controller.shown())
        assertFalse(pin { verify("1234".toCharArray()) { false } })
        assertTrue(verify("1234"))
        assertEquals(true to true, controller.shown())
        val channel = controller.entry(controller.row("Deportes de Noche").index)!!
        val playback = assertNotNull(controller.admit(channel))
        assertTrue(playback.authorized())
        controller.lockAdult()
        assertFalse(playback.authorized())
        assertEquals(false to false, controller.shown())
        assertNull(controller.admit(channel))
    }

    @Test
    fun `a wrong PIN is refused, four times still allow the right one and the fifth blocks it`() {
        assertTrue(set("1234"))
        repeat(4) { assertFalse(verify("4321")) }
        assertEquals(4 to 0L, controller.adult.status().let { it.attempts to it.blockedUntilMillis })
        assertTrue(verify("1234"))
        assertEquals(0, controller.adult.status().attempts)
        repeat(4) { assertFalse(verify("4321")) }
        assertFalse(verify("12"))
        assertTrue(controller.adult.status().blockedUntilMillis > System.currentTimeMillis())
        assertFalse(verify("1234"))
        assertEquals(false to false, controller.shown())
    }

    @Test
    fun `changing or removing the PIN needs the unlock`() {
        assertTrue(set("1234"))
        assertFalse(set("5678"))
        assertFalse(pin { remove { true } })
        assertTrue(verify("1234"))
        assertTrue(set("5678"))
        assertFalse(controller.adult.status().unlocked)
        assertFalse(verify("1234"))
        assertTrue(verify("5678"))
        assertTrue(pin { remove { true } })
        assertFalse(controller.adult.status().configured)
        assertEquals(false to false, controller.shown())
    }
}
