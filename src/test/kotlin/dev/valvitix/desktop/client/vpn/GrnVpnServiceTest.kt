/*
 * Tests GrnVpnService against CloudStandIn, with a cloud client pointed at its endpoint and an
 * installation reported as running. The tunnel factory records each Tunnel it creates. Status
 * callbacks land in a queue that await drains until the wanted state appears, and locations turns
 * the callback into a future with a 10-second limit. The tests check that unpaid access yields
 * only a message, and that paid access connects, records a lease on both the device and the
 * credentials, then stops the tunnel and releases the lease after disconnect. They also check that
 * ProfileRules.sanitize refuses forbidden profile options.
 */
package dev.valvitix.desktop.client.vpn

import dev.valvitix.desktop.client.TestProtector
import dev.valvitix.desktop.client.cloud.CloudStandIn
import dev.valvitix.desktop.client.cloud.GrnCloudClient
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** GRN VPN against the cloud stand-in, with OpenVPN replaced by a tunnel that connects at once. */
class GrnVpnServiceTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Lazy because dir is injected after construction. stop() reaches both cloud and service, so
     * even the ProfileRules test creates them.
     */
    private val cloud by lazy { CloudStandIn(dir, TestProtector()) }
    private val statuses = LinkedBlockingQueue<VpnStatus>()
    private val tunnels = LinkedBlockingQueue<Tunnel>()
    private val service by lazy {
        GrnVpnService(
            CloudStandIn.DEVICE, cloud.credentials, dir.resolve("vpn"), "windows-1.0.0", { statuses += it },
            clientFactory = { device, owner -> GrnCloudClient(device, owner, cloud.endpoint) },
            installation = { OpenVpnInstallation(dir.resolve("openvpn.exe"), dir, serviceRunning = true, version = "2.6.12") },
            tunnelFactory = { _, _, onEvent -> Tunnel(onEvent).also { tunnels += it } },
        )
    }

    /** Connects as soon as it starts; the profile it was given is kept. */
    class Tunnel(private val onEvent: (VpnEvent) -> Unit) : VpnTunnelHandle {
        /**
         * Holds the profile text passed to start, which the test reads back.
         */
        var config: String? = null
        var stopped = false

        /**
         * Reports CONNECTED synchronously from inside start, so the service sees the connection
         * before start returns.
         */
        override fun start(config: String, username: String?, password: String?) {
            this.config = config
            onEvent(VpnEvent(VpnState.CONNECTED))
        }

        /**
         * Emits no event, so the DISCONNECTED status the test awaits must come from the service
         * itself.
         */
        override fun stop(): Boolean {
            stopped = true
            return true
        }
    }

    @AfterEach
    fun stop() {
        service.close()
        cloud.close()
    }

    private fun locations(): Pair<List<VpnLocation>?, String?> {
        val reply = CompletableFuture<Pair<List<VpnLocation>?, String?>>()
        // The callback may run on another thread; the future carries its list or message back to
        // the test thread.
        service.locations { list, message -> reply.complete(list to message) }
        return reply.get(10, TimeUnit.SECONDS)
    }

    private fun await(state: VpnState): VpnStatus {
        while (true) {
            // Statuses for other states are discarded, so intermediate states such as connecting
            // do not end the wait.
            val status = statuses.poll(10, TimeUnit.SECONDS) ?: error("No $state")
            if (status.state == state) return status
        }
    }

    @Test
    fun `unpaid access shows no locations but the offer`() {
        assertEquals(null to "Esta instalación no tiene acceso a GRN VPN. Facilita su ID para activarlo.", locations())
    }

    @Test
    fun `paid access connects and disconnects through the tunnel and releases the lease`() {
        // Marks the device as paid, which turns the locations reply from the offer message into a
        // list.
        cloud.write("state.json", """{"vpnPaid": true}""")
        val (list, _) = locations()
        val madrid = list!!.first()
        assertEquals(listOf("es-madrid", "de-frankfurt"), list.map { it.key })

        service.connect(madrid)
        assertEquals(madrid, await(VpnState.CONNECTED).location)
        val tunnel = tunnels.single()
        // The profile names auth-user-pass, so the credentials reach the tunnel through start's
        // username and password instead of the profile text.
        assertTrue(tunnel.config!!.lines().contains("auth-user-pass"))
        val session = cloud.device().getAsJsonObject("vpnLease")["session"].asString
        // The session the cloud leased to the device is also held as pending in the credentials
        // until it is released.
        assertEquals(session, cloud.credentials.pendingLease())

        service.disconnect()
        assertEquals("Desconectada", await(VpnState.DISCONNECTED).message)
        assertTrue(tunnel.stopped)
        // The release finishes after disconnect returns, so the test polls every 50 ms for up to
        // 10 seconds before asserting that both records are gone.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while ((cloud.device().has("vpnLease") || cloud.credentials.pendingLease() != null) && System.nanoTime() < deadline) Thread.sleep(50)
        assertNull(cloud.device().get("vpnLease"))
        assertNull(cloud.credentials.pendingLease())
    }

    @Test
    fun `a profile's forbidden option is refused in quotes or after a double dash too`() {
        // Covers both spellings of the same option: one written after a double dash and one
        // written as a quoted word.
        for (line in listOf("--up /tmp/x.sh", "\"up\" /tmp/x.sh")) {
            assertFailsWith<IllegalArgumentException> { ProfileRules.sanitize("remote vpn.example 1194\n$line\n") }
        }
    }
}
