/*
 * Runs one OpenVPN session: start writes the sanitized profile to a temp file, records it in
 * ActiveTunnelRecord and launches the process through the injected launcher. It then hands the
 * management session to a daemon thread running drive. That thread connects to the loopback
 * management port, answers the token prompt, subscribes to state and byte counts, releases the
 * hold and supplies credentials, turning each line into a VpnEvent for onEvent. The lifecycle lock
 * with phase and stopRequested keeps start and stop in order. A stop arriving while starting is
 * only noted, and start carries it out once launch finishes.
 */
package dev.valvitix.desktop.client.vpn

import java.io.BufferedReader
import java.io.Closeable
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Túnel OpenVPN controlado por su interfaz de gestión local. El perfil
 * saneado vive en un archivo temporal que se borra al cerrar. El token de la
 * interfaz de gestión viaja sólo por stdin; usuario y contraseña se entregan
 * por la interfaz de gestión y nunca por línea de comandos.
 */
internal class OpenVpnTunnel(
    private val installation: OpenVpnInstallation,
    private val profileDir: Path,
    private val processes: OpenVpnProcessControl = WindowsOpenVpnProcesses,
    private val launcher: (Path, String, String) -> Pair<Long, Closeable> =
        InteractiveService::start,
    private val beforeRequest: () -> Unit = {},
    private val onEvent: (VpnEvent) -> Unit,
) : VpnTunnelHandle, AutoCloseable {

    // Executable file name; stop uses it with the profile file name to find the OpenVPN process.
    private val image = installation.executable.fileName.toString()
    // Makes the management SIGTERM be attempted by the first stop call only.
    private val exitRequested = AtomicBoolean(false)
    // Set by every stop call; drive checks it to end its loops and to report the final
    // disconnection as a voluntary stop.
    private val stopped = AtomicBoolean(false)

    // Written by the management thread and read by stop, hence volatile.
    @Volatile
    private var socket: Socket? = null

    // The management thread and stop both lock this writer object while writing, so their command
    // lines never interleave.
    @Volatile
    private var writer: OutputStreamWriter? = null
    // Resource returned by the launcher; it and the profile are released by stop only once the
    // process is confirmed gone.
    private var pipe: Closeable? = null
    private var profile: Path? = null

    /** Id del proceso OpenVPN, o -1 mientras no se ha lanzado. */
    @Volatile
    var pid: Long = -1
        private set

    // One-shot: NEW becomes STARTING under the lock, so a second call, or a call after stop,
    // throws.
    override fun start(config: String, username: String?, password: String?) {
        var requested = false
        synchronized(lifecycle) {
            if (phase != Phase.NEW) throw IllegalStateException("El túnel ya estaba iniciado o detenido.")
            phase = Phase.STARTING
        }
        try {
            val clean = ProfileRules.sanitize(config)
            Files.createDirectories(profileDir)
            // The random temp file name identifies this tunnel in ActiveTunnelRecord and in
            // process lookup.
            val file = Files.createTempFile(profileDir, "grn-", ".ovpn")
            Files.writeString(file, clean, StandardCharsets.UTF_8)
            profile = file
            // Antes de lanzar OpenVPN se registra una reserva con PID cero;
            // el PID real se guarda en cuanto el proceso ha arrancado.
            try {
                ActiveTunnelRecord.save(profileDir, ActiveTunnelRecord.Entry(0L, file.fileName.toString(), image))
            } catch (cause: Exception) {
                // Registration failure aborts before any launch; the catch block below then
                // deletes the profile.
                throw IllegalStateException("No se pudo registrar la conexión VPN en este equipo.", cause)
            }
            val managementPassword = randomToken()
            // Binding port 0 on loopback and closing the socket picks a free ephemeral port for
            // OpenVPN to bind.
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            val log = profileDir.resolve("openvpn.log")
            // The config is passed by file name only, and its directory goes to the launcher.
            // "stdin" makes OpenVPN read the management password from stdin. --management-hold
            // keeps it waiting until "hold release", and --management-query-passwords routes
            // credential requests to drive.
            val options = listOf(
                "--config", "\"${file.fileName}\"",
                "--log", "\"$log\"",
                "--management", "127.0.0.1", port.toString(), "stdin",
                "--management-query-passwords", "--management-hold", "--auth-retry", "interact",
            ).joinToString(" ")
            beforeRequest()
            // Last point where a pending stop cancels without a process; once requested is true, a
            // failure keeps the record so stop can still find the process.
            synchronized(lifecycle) {
                if (stopRequested) throw IllegalStateException("El túnel se detuvo antes de iniciarse.")
                requested = true
            }
            val (process, service) = launcher(file.parent, options, "$managementPassword\n")
            pid = process
            pipe = service
            // Replaces the zero-PID reservation with the real one; if this fails, the record keeps
            // PID 0.
            runCatching { ActiveTunnelRecord.save(profileDir, ActiveTunnelRecord.Entry(process, file.fileName.toString(), image)) }
            // A stop during STARTING returned false without acting, so start must perform that
            // stop itself once the process exists.
            val stopNow = synchronized(lifecycle) {
                phase = Phase.STARTED
                stopRequested
            }
            if (stopNow) {
                stop()
                throw IllegalStateException("El túnel se detuvo mientras se iniciaba.")
            }
            onEvent(VpnEvent(VpnState.CONNECTING, "Iniciando OpenVPN…"))
            Thread({ drive(port, managementPassword, username, password) }, "grn-vpn-management").apply {
                isDaemon = true
                start()
            }
        } catch (cause: Exception) {
            synchronized(lifecycle) {
                if (phase == Phase.STARTING) phase = if (requested) Phase.STARTED else Phase.STOPPED
            }
            if (!requested) {
                profile?.fileName?.toString()?.let { config -> runCatching { ActiveTunnelRecord.clear(profileDir, config) } }
                cleanupProfile()
            }
            throw cause
        }
    }

    // Runs on the daemon thread; ends when the stream closes, stop is requested or connecting
    // times out.
    private fun drive(port: Int, managementPassword: String, username: String?, password: String?) {
        var connected: Socket? = null
        // Retries for up to 20 seconds, with a 1-second connect timeout and a 250 ms pause between
        // attempts.
        val deadline = System.nanoTime() + 20_000_000_000L
        while (connected == null && !stopped.get() && System.nanoTime() < deadline) {
            connected = runCatching { Socket().apply { connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000) } }.getOrNull()
            if (connected == null) Thread.sleep(250)
        }
        val stream = connected
        if (stream == null) {
            // No failure is reported when the give-up came from stop.
            if (!stopped.get()) onEvent(VpnEvent(VpnState.FAILED, "OpenVPN no abrió su interfaz de gestión."))
            return
        }
        socket = stream
        // Publishing the writer lets stop send SIGTERM over the same connection.
        val out = OutputStreamWriter(stream.getOutputStream(), StandardCharsets.UTF_8).also { writer = it }
        // Only one queued command is outstanding at a time; the next is sent after a SUCCESS or
        // ERROR reply. The token and rejection SIGTERMs bypass the queue through write.
        val pending = ArrayDeque<String>()
        var awaitingReply = false
        var subscribed = false
        var authRejected = false
        var authenticationSent = false
        var bytesIn = 0L
        var bytesOut = 0L
        var lastEvent = VpnEvent(VpnState.CONNECTING)

        fun write(line: String) {
            synchronized(out) {
                out.write("$line\n")
                out.flush()
            }
        }

        fun pump() {
            if (!awaitingReply) {
                val next = pending.removeFirstOrNull() ?: return
                awaitingReply = true
                write(next)
            }
        }

        fun send(line: String) {
            pending.addLast(line)
            pump()
        }

        try {
            stream.getInputStream().bufferedReader(StandardCharsets.UTF_8).use { reader ->
                while (!stopped.get()) {
                    val line = reader.readManagementLine() ?: break
                    when {
                        // The token is answered at once, before any queued command exists.
                        line.startsWith(MANAGEMENT_PASSWORD_PROMPT) -> write(managementPassword)
                        line.startsWith("SUCCESS:") || line.startsWith("ERROR:") -> {
                            if (awaitingReply) {
                                awaitingReply = false
                                pump()
                            }
                        }
                        // The first banner triggers a single subscription: state updates on, byte
                        // counts every 2 seconds, then hold release, in that order.
                        line.startsWith(">INFO:") -> if (!subscribed) {
                            subscribed = true
                            send("state on")
                            send("bytecount 2")
                            send("hold release")
                        }
                        // Later holds are released only once subscribed.
                        line.startsWith(">HOLD:") -> if (subscribed) send("hold release")
                        // Credentials are sent once, so a second Auth request after sending, or
                        // one after a rejection, ends the session instead of retrying.
                        line.startsWith(">PASSWORD:Need 'Auth'") -> when {
                            authRejected -> send("signal SIGTERM")
                            authenticationSent -> send("signal SIGTERM")
                            username == null || password == null -> {
                                onEvent(VpnEvent(VpnState.FAILED, "El perfil pide usuario y contraseña."))
                                send("signal SIGTERM")
                            }
                            else -> {
                                authenticationSent = true
                                send("username \"Auth\" ${ManagementProtocol.quote(username)}")
                                send("password \"Auth\" ${ManagementProtocol.quote(password)}")
                            }
                        }
                        // Queued commands may wait on a reply that never comes, so the queue is
                        // dropped and SIGTERM written directly.
                        line.startsWith(">PASSWORD:Verification Failed") -> {
                            authRejected = true
                            pending.clear()
                            onEvent(VpnEvent(VpnState.FAILED, "El servidor VPN rechazó el acceso.", failureReason = VpnFailureReason.AUTH_REJECTED))
                            write("signal SIGTERM")
                        }
                        line.startsWith(">FATAL:") -> {
                            // AUTH_FAILED in a fatal line marks the rejection, so the event and
                            // final disconnection carry AUTH_REJECTED instead of DROPPED.
                            if (line.contains("AUTH_FAILED")) {
                                authRejected = true
                                pending.clear()
                                write("signal SIGTERM")
                            }
                            onEvent(
                                VpnEvent(
                                    VpnState.FAILED,
                                    line.removePrefix(">FATAL:"),
                                    failureReason = if (authRejected) VpnFailureReason.AUTH_REJECTED else VpnFailureReason.DROPPED,
                                )
                            )
                        }
                        else -> {
                            // A parsed state event is stamped with the latest counts; a byte-count
                            // line updates the counts and re-sends the last state. Example: counts
                            // 100 and 50 re-emit CONNECTED with those totals.
                            ManagementProtocol.state(line)?.let {
                                if (it.failureReason == VpnFailureReason.AUTH_REJECTED) {
                                    authRejected = true
                                    pending.clear()
                                    write("signal SIGTERM")
                                }
                                lastEvent = it.copy(bytesIn = bytesIn, bytesOut = bytesOut)
                                onEvent(lastEvent)
                            }
                            ManagementProtocol.bytes(line)?.let { (received, sent) ->
                                bytesIn = received
                                bytesOut = sent
                                lastEvent = lastEvent.copy(bytesIn = received, bytesOut = sent)
                                onEvent(lastEvent)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
        } finally {
            // Every exit from reading ends here, deleting the profile and emitting one
            // DISCONNECTED. An auth rejection wins over a voluntary stop, which wins over a drop.
            cleanupProfile()
            onEvent(
                VpnEvent(
                    VpnState.DISCONNECTED,
                    failureReason = when {
                        authRejected -> VpnFailureReason.AUTH_REJECTED
                        stopped.get() -> VpnFailureReason.VOLUNTARY_STOP
                        else -> VpnFailureReason.DROPPED
                    },
                )
            )
        }
    }

    /**
     * Pide a OpenVPN que termine y comprueba que el proceso haya desaparecido;
     * si sigue vivo, devuelve false y conserva el perfil temporal. Sin id de
     * proceso se busca el proceso por su configuración. Durante el arranque
     * sólo anota la petición y devuelve false.
     */
    override fun stop(): Boolean {
        // NEW means nothing was launched, so stopping is immediate. STARTING only flags the
        // request and returns false, leaving the work to start.
        synchronized(lifecycle) {
            stopped.set(true)
            when (phase) {
                Phase.NEW -> {
                    phase = Phase.STOPPED
                    return true
                }
                Phase.STARTING -> {
                    stopRequested = true
                    return false
                }
                else -> Unit
            }
        }
        // No profile means nothing was ever written, so there is nothing to stop.
        val configName = profile?.fileName?.toString() ?: return true
        // If the management writer is not yet set, the null assertion throws, and graceful stays
        // false as when the SIGTERM was already attempted.
        val graceful = exitRequested.compareAndSet(false, true) &&
            runCatching {
                val current = writer!!
                synchronized(current) {
                    current.write("signal SIGTERM\n")
                    current.flush()
                }
            }.isSuccess
        // A known PID is used directly; otherwise the process is searched for by image and profile
        // name.
        val gone = if (pid > 0) {
            stopOpenVpnProcess(pid, image, configName, graceful, processes)
        } else {
            stopByConfig(image, configName, processes)
        }
        // If the process survives, the profile, record and pipe are kept so a later stop can find
        // it again.
        if (gone) {
            runCatching { socket?.close() }
            runCatching { pipe?.close() }
            cleanupProfile()
            runCatching { ActiveTunnelRecord.clear(profileDir, configName) }
        }
        return gone
    }

    // Closing is a stop whose result is ignored.
    override fun close() {
        stop()
    }

    // Deletion errors are ignored, and the path is kept, so repeated calls do no harm.
    private fun cleanupProfile() {
        profile?.let { runCatching { Files.deleteIfExists(it) } }
    }

    private enum class Phase { NEW, STARTING, STARTED, STOPPED }

    // 18 random bytes encode to 24 URL-safe Base64 characters without padding.
    private fun randomToken(): String {
        val bytes = ByteArray(18)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
    // phase and stopRequested are read and written only while holding this lock.
    private val lifecycle = Any()
    private var phase = Phase.NEW
    private var stopRequested = false
}

/**
 * Matched by drive and by readManagementLine, which returns it without waiting for a line end.
 */
private const val MANAGEMENT_PASSWORD_PROMPT = "ENTER PASSWORD:"

/**
 * Lee una línea de la interfaz de gestión. El prompt de contraseña de
 * OpenVPN no siempre llega seguido de LF, por lo que se devuelve en cuanto
 * se ha leído completo.
 */
private fun BufferedReader.readManagementLine(): String? {
    // Reads one character at a time. At end of stream, collected text is returned, or null if
    // there is none. A LF ends the line with any trailing CR removed. Once exactly these 15 prompt
    // characters are read, they are returned at once, and the next call continues after them.
    val current = StringBuilder()
    while (true) {
        val code = read()
        if (code < 0) return current.takeIf { it.isNotEmpty() }?.toString()
        if (code == '\n'.code) return current.toString().trimEnd('\r')
        current.append(code.toChar())
        if (current.length == MANAGEMENT_PASSWORD_PROMPT.length &&
            current.toString() == MANAGEMENT_PASSWORD_PROMPT
        ) {
            return current.toString()
        }
    }
}
