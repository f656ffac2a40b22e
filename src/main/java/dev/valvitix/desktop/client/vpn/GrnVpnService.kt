/*
 * Runs one VPN connection for this device against the GRN cloud and a local OpenVPN tunnel, and
 * keeps a server-side lease (session id) for it. Public calls return at once. Cloud and tunnel
 * work runs on the network or lease threads, and results are posted back to the single worker
 * thread, which owns the mutable state. Each connection attempt gets an id from the recovery
 * coordinator, and every asynchronous step checks valid(id) so that late results from an abandoned
 * attempt are dropped. Once connected, a heartbeat loop and a silence watch, tagged with a
 * generation number, supervise the session. Every disconnect path ends by releasing the lease,
 * retrying with backoff.
 */
package dev.valvitix.desktop.client.vpn

import com.google.gson.JsonObject
import dev.valvitix.desktop.client.cloud.CloudCredentialsStore
import dev.valvitix.desktop.client.cloud.GrnCloudClient
import dev.valvitix.desktop.proof.WindowsConnectivity
import java.net.HttpURLConnection
import java.nio.file.Path
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The constructor hooks let callers replace the cloud client, OpenVPN detection, process control,
 * tunnel creation, clock, connectivity probe and randomness. The default tunnelFactory captures
 * the processes parameter.
 */
class GrnVpnService(
    private val device: String,
    private val credentials: CloudCredentialsStore,
    private val profileDir: Path,
    private val appVersion: String,
    private val onStatus: (VpnStatus) -> Unit,
    private val clientFactory: (String, String) -> GrnCloudClient = { mac, token -> GrnCloudClient(mac, token) },
    private val installation: () -> OpenVpnInstallation? = OpenVpnInstallation.Companion::detect,
    private val heartbeatSeconds: Long = 60L,
    private val onInUse: (VpnLocation, String?) -> Unit = { _, _ -> },
    private val processes: OpenVpnProcessControl =
        WindowsOpenVpnProcesses,
    private val tunnelFactory: (OpenVpnInstallation, Path, (VpnEvent) -> Unit) -> VpnTunnelHandle =
        { openvpn, work, onEvent ->
            OpenVpnTunnel(openvpn, work, processes, onEvent = onEvent)
        },
    private val silenceLimitMs: Long = VpnSilenceGuard.LIMIT_MS,
    private val clock: () -> Long = ConservativeElapsedClock()::now,
    private val retryMillis: Long = 5_000L,
    private val online: () -> Boolean? = WindowsConnectivity::online,
    private val random: () -> Double = { Math.random() },
) : AutoCloseable {
    // The one thread that reads and writes the plain fields below; tunnel events, heartbeat
    // results and lease outcomes are all re-posted here before they touch state.
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "grn-vpn").apply { isDaemon = true }
    }
    // Runs blocking cloud calls and the tunnel start off the worker. Catalog and sharing replies
    // are delivered on this pool's thread, not on the worker.
    private val network = Executors.newCachedThreadPool { r ->
        Thread(r, "grn-vpn-net").apply { isDaemon = true }
    }
    // A single thread, so preparing a new lease and releasing an old one never run at the same
    // time.
    private val leaseNetwork = Executors.newSingleThreadExecutor { r ->
        Thread(r, "grn-vpn-lease").apply { isDaemon = true }
    }
    private val recovery = VpnRecoveryCoordinator(now = clock, random = random)

    // Volatile because other threads may read it; it is written only through publish.
    @Volatile
    var status: VpnStatus = VpnStatus(VpnState.DISCONNECTED, "Desconectada")
        private set

    private var selectedLocation: VpnLocation? = null
    private var profileGeneration: String? = null
    private var connecting = false
    private var releasing = false
    // Reset to 0 by each user connect and advanced on each attempt, then taken modulo
    // location.servers; with 3 servers, attempts use indexes 0, 1, 2, 0.
    private var serverIndex = 0
    // Lock for client(), so two threads creating clients at once cannot both enroll.
    private val enrolment = Any()
    // Volatile because the lease, network and close threads read it.
    @Volatile
    private var tunnel: VpnTunnelHandle? = null
    @Volatile
    private var session: String? = null
    private var heartbeat: ScheduledFuture<*>? = null
    private var silenceWatch: ScheduledFuture<*>? = null
    @Volatile
    private var closeRetry: ScheduledFuture<*>? = null
    // The handle that last reported CONNECTED, compared by identity to tell a first connection
    // from repeats and to drive the 45-second check.
    private var connectedTunnel: VpnTunnelHandle? = null
    @Volatile
    private var closed = false
    private var releaseRetry: ScheduledFuture<*>? = null
    // Bumped by cancelSupervision and startHeartbeat; heartbeat ticks, silence checks and
    // heartbeat replies carrying an older value do nothing.
    private var generation = 0L

    init {
        // At startup, immediately tries to release a lease left pending by an earlier run.
        worker.execute { recoverRelease(0L) }
        worker.scheduleWithFixedDelay({
            // Every 100 ms, while recovery is active and no connect or release is running, asks
            // the coordinator for an attempt id given current connectivity (null when unknown). It
            // then reconnects to the last chosen location.
            if (closed || !recovery.recovering || connecting || releasing) return@scheduleWithFixedDelay
            val id = recovery.poll(online()) ?: return@scheduleWithFixedDelay
            selectedLocation?.let { location -> beginConnection(id, location) }
        }, 100, 100, TimeUnit.MILLISECONDS)
    }

    // Sets status before calling the callback, so the callback sees the new value in status.
    private fun publish(next: VpnStatus) {
        status = next
        onStatus(next)
    }

    // Builds a new client per call with the stored owner token. If enroll throws, markEnrolled is
    // skipped, so the next call tries enrolment again.
    private fun client(): GrnCloudClient = synchronized(enrolment) {
        val identity = credentials.get()
        val created = clientFactory(device, identity.ownerToken)
        if (identity.enrolledVersion == null) {
            created.enroll(identity.webKey, appVersion)
            credentials.markEnrolled(appVersion)
        }
        created
    }

    fun locations(reply: (List<VpnLocation>?, String?) -> Unit) {
        network.execute {
            try {
                // Exactly one of the two reply arguments is non-null.
                reply(VpnContract.catalog(client().vpnStatus()), null)
            } catch (failure: Exception) {
                reply(null, VpnContract.message(failure))
            }
        }
    }

    fun sharing(reply: (VpnContract.Sharing?) -> Unit) {
        // Any failure is reduced to a null reply with no message.
        network.execute { reply(runCatching { VpnContract.sharing(client().vpnShareStatus()) }.getOrNull()) }
    }

    fun respond(invitation: String, accept: Boolean, reply: (VpnContract.Sharing?, String?) -> Unit) {
        network.execute {
            try {
                reply(VpnContract.sharing(client().vpnShareRespond(invitation, accept)), null)
            } catch (failure: Exception) {
                // Known sharing error codes get specific messages; any other failure falls back to
                // the generic message.
                val message = when ((failure as? GrnCloudClient.Failure)?.code) {
                    "vpn_share_full" -> "Ese grupo ya tiene 5 dispositivos."
                    "vpn_share_already_member" -> "Este dispositivo ya usa la VPN de otro. Deja de usarla antes de aceptar otra."
                    "vpn_share_not_found" -> "Esa invitación ya no está disponible."
                    "vpn_share_owner_inactive" -> "La VPN que te quieren compartir no está vigente ahora mismo."
                    else -> VpnContract.message(failure)
                }
                reply(null, message)
            }
        }
    }

    fun connect(location: VpnLocation, takeover: Boolean = false) {
        // Captured on the caller's thread; if the coordinator's operation value changes before the
        // worker runs the request, connectWhenReady drops it.
        val requestedAt = recovery.operation
        worker.execute { connectWhenReady(requestedAt, location, takeover) }
    }

    private fun connectWhenReady(requestedAt: Long, location: VpnLocation, takeover: Boolean) {
        // Ignored when a connect, a live tunnel or a close retry is already in progress.
        if (closed || recovery.operation != requestedAt || connecting || tunnel != null || closeRetry != null) return
        if (releasing) {
            // While a lease release is running, re-checks every retryMillis (5 s by default) until
            // it finishes.
            worker.schedule({ connectWhenReady(requestedAt, location, takeover) }, retryMillis, TimeUnit.MILLISECONDS)
            return
        }
        selectedLocation = location
        serverIndex = 0
        // The id from recovery.begin() is the token that every later step checks with valid().
        beginConnection(recovery.begin(), location, takeover)
    }

    private fun valid(id: Long): Boolean = !closed && recovery.current(id)

    // Used both for user connects and for recovery attempts from the poller. If the old tunnel
    // will not confirm its stop, the same id is retried after retryMillis.
    private fun beginConnection(id: Long, location: VpnLocation, takeover: Boolean = false) {
        if (!valid(id) || connecting || releasing) return
        cancelSupervision()
        if (!stopTunnel()) {
            publish(VpnStatus(VpnState.RECONNECTING, CLOSING_MESSAGE, location))
            worker.schedule({ beginConnection(id, location, takeover) }, retryMillis, TimeUnit.MILLISECONDS)
            return
        }
        val openvpn = installation()
        // A reported problem ends the connection with that message; the null check after it only
        // narrows the type.
        OpenVpnRequirements.problem(openvpn)?.let { disconnectNow(it); return }
        if (openvpn == null) return

        // Cleared only by the worker task posted when lease preparation ends, so the poller and
        // connectWhenReady stay out until then.
        connecting = true
        publish(VpnStatus(if (recovery.recovering) VpnState.RECONNECTING else VpnState.CONNECTING,
            if (recovery.recovering) RECONNECTING_MESSAGE else "Conectando…", location))

        leaseNetwork.execute {
            val prepared = runCatching {
                // Refuses to go on while an earlier recorded OpenVPN process cannot be reconciled.
                // connectionFailed recognises this message and stops instead of retrying.
                if (!reconcileRecordedTunnel(profileDir, processes)) {
                    error(ORPHAN_MESSAGE)
                }
                val api = client()
                // Releases any leftover lease before asking for a new one.
                releasePending(api)
                if (!valid(id)) throw CancellationException()

                val bytes = ByteArray(16)
                SecureRandom().nextBytes(bytes)
                // 16 random bytes become 32 lowercase hex characters; masking with 0xff makes byte
                // -1 format as "ff" instead of a negative value.
                val nextSession = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                // Stored as the pending lease before the profile request, so a lease the server
                // grants is still known and releasable after a crash.
                credentials.savePendingLease(nextSession)
                session = nextSession
                val index = serverIndex++ % location.servers

                // The sleep hook aborts with CancellationException once this attempt is stale and
                // otherwise waits one second. notifyBlocked shows a waiting status through the
                // worker.
                val data: JsonObject = awaitVpnHandoff(takeover,
                    sleep = { if (!valid(id)) throw CancellationException(); Thread.sleep(1000) },
                    notifyBlocked = {
                        worker.execute {
                            if (valid(id)) {
                                publish(VpnStatus(VpnState.CONNECTING, "Esperando la desconexión del otro dispositivo…", location))
                            }
                        }
                    }) { api.vpnProfile(location.key, index, nextSession, takeover = takeover) }

                // The server may award a different session id, which then replaces the generated
                // one everywhere.
                val profile = VpnContract.profile(data).also { nextProfile ->
                    nextProfile.session?.let { awarded ->
                        credentials.savePendingLease(awarded)
                        session = awarded
                    }
                }
                // The server's heartbeat interval is clamped to 3..60 s, so 120 becomes 60 and 1
                // becomes 3; without one, the constructor default is used.
                Triple(api, profile, data.get("heartbeatSeconds")?.asLong?.coerceIn(3L, 60L) ?: heartbeatSeconds)
            }
            // An attempt that went stale still releases its lease here, with a fresh client and
            // errors ignored, since no tunnel will use it.
            if (!valid(id)) {
                runCatching { releasePending(clientFactory(device, credentials.get().ownerToken)) }
            }
            // Guards against the worker refusing the task after shutdown.
            runCatching {
                worker.execute {
                    connecting = false
                    if (!valid(id)) return@execute
                    prepared
                        .onSuccess { (api, profile, interval) ->
                            profileGeneration = profile.credentialGeneration
                            startTunnel(id, openvpn, profile, location, api, interval)
                        }
                        .onFailure { connectionFailed(id, it) }
                }
            }
        }
    }

    // Recoverable failures go to the coordinator; a cloud "stop", vpn_in_use_elsewhere,
    // vpn_taken_over, or a 401/403/409 without a "wait" action ends the connection. For example,
    // 403 with no action disconnects, while 503 with retryAfterSeconds 30 retries after 30 s.
    private fun connectionFailed(id: Long, failure: Throwable) {
        if (!valid(id)) return
        val cloud = failure as? GrnCloudClient.Failure
        val inUse = cloud?.code == "vpn_in_use_elsewhere"
        // Cloud refusals that carry no wait directive and an auth or conflict status end the connection.
        val recoverable = cloud?.recoveryAction != "stop" && !inUse && cloud?.code != "vpn_taken_over" &&
            !(cloud != null && cloud.recoveryAction != "wait" && cloud.status in listOf(401, 403, 409))
        if (recoverable) {
            // The orphan error is a plain exception, so it passes the recoverable test, but it
            // must still end the connection.
            if (failure.message == ORPHAN_MESSAGE) {
                disconnectNow(ORPHAN_MESSAGE)
                return
            }
            requestRecovery(afterSeconds = cloud?.retryAfterSeconds ?: 0L)
            return
        }
        disconnectNow(VpnContract.message(failure))
        // After ending, looks up the first device reported as using the VPN and reports it only if
        // no new operation has started meanwhile.
        if (inUse) {
            val location = selectedLocation ?: return
            val ended = recovery.operation
            network.execute {
                val where = runCatching { VpnContract.sharing(client().vpnShareStatus()).inUse.firstOrNull() }.getOrNull()
                if (!closed && recovery.operation == ended) onInUse(location, where)
            }
        }
    }

    private fun startTunnel(
        id: Long,
        openvpn: OpenVpnInstallation,
        profile: VpnContract.Profile,
        location: VpnLocation,
        api: GrnCloudClient,
        interval: Long,
    ) {
        // lateinit lets the event callback compare against the very handle being created.
        lateinit var current: VpnTunnelHandle
        current = tunnelFactory(openvpn, profileDir) { event ->
            runCatching {
                worker.execute {
                    // Events from a replaced handle or a stale attempt are dropped.
                    if (valid(id) && tunnel === current) applyEvent(id, current, event, location, api, interval)
                }
            }
        }
        tunnel = current
        network.execute {
            try {
                if (valid(id)) {
                    // The start runs off the worker because it blocks; if the attempt went stale
                    // first, the handle is stopped instead.
                    current.start(profile.config, profile.username, profile.password)
                } else {
                    current.stop()
                }
            } catch (failure: Exception) {
                runCatching {
                    worker.execute {
                        if (valid(id) && tunnel === current) connectionFailed(id, failure)
                    }
                }
            }
        }
        // Success requires an explicit connected state, not merely the absence
        // of an early exception from the background start thread.
        worker.schedule({
            // A tunnel that has not reported CONNECTED after 45 s is handed to recovery.
            if (valid(id) && tunnel === current && connectedTunnel !== current) {
                requestRecovery()
            }
        }, 45, TimeUnit.SECONDS)
    }

    private fun applyEvent(
        id: Long,
        source: VpnTunnelHandle,
        event: VpnEvent,
        location: VpnLocation,
        api: GrnCloudClient,
        interval: Long,
    ) {
        // An auth rejection is checked before the state, whatever state the event carries.
        if (event.failureReason == VpnFailureReason.AUTH_REJECTED) {
            requestRecovery(authFailure = true)
            return
        }
        when (event.state) {
            VpnState.CONNECTED -> {
                val firstConnection = connectedTunnel !== source
                connectedTunnel = source
                recovery.connected(id)
                publish(VpnStatus(VpnState.CONNECTED, "Conectada", location, event.bytesIn, event.bytesOut))
                // Only the first CONNECTED from a handle starts the heartbeat; repeats just
                // republish the byte counts.
                if (firstConnection) startHeartbeat(api, interval)
            }
            VpnState.RECONNECTING -> requestRecovery()
            VpnState.DISCONNECTED, VpnState.FAILED -> {
                // Only a voluntary stop ends the connection; any other drop goes to recovery.
                if (event.failureReason == VpnFailureReason.VOLUNTARY_STOP) {
                    disconnectNow("Desconectada")
                } else {
                    requestRecovery()
                }
            }
            else -> if (connectedTunnel === source) {
                publish(status.copy(bytesIn = event.bytesIn, bytesOut = event.bytesOut))
            }
        }
    }

    private fun requestRecovery(authFailure: Boolean = false, afterSeconds: Long = 0L) {
        // Ignored once the user no longer wants the connection. If the coordinator refuses another
        // attempt, the connection ends with the auth or retries message.
        if (!recovery.desiredConnected || closed) return
        if (!recovery.recover(authFailure, profileGeneration, afterSeconds)) {
            disconnectNow(if (authFailure) AUTH_MESSAGE else RETRIES_MESSAGE)
            return
        }
        publish(VpnStatus(VpnState.RECONNECTING, RECONNECTING_MESSAGE, selectedLocation))
    }

    private fun startHeartbeat(client: GrnCloudClient, interval: Long) {
        cancelSupervision()
        // cancelSupervision has already bumped generation; the extra increment gives this loop its
        // own value.
        val activeGeneration = ++generation
        val guard = VpnSilenceGuard(silenceLimitMs, clock)
        // Touched only on the worker. It keeps at most one heartbeat request in flight; ticks
        // during a slow request are skipped.
        var inFlight = false
        heartbeat = worker.scheduleWithFixedDelay({
            try {
                if (activeGeneration != generation || tunnel == null) return@scheduleWithFixedDelay
                if (guard.expired()) {
                    closeForSilence(activeGeneration)
                    return@scheduleWithFixedDelay
                }
                val currentSession = session ?: return@scheduleWithFixedDelay
                if (inFlight) return@scheduleWithFixedDelay
                inFlight = true
                val startedAt = clock()
                val generationAtSend = profileGeneration
                network.execute {
                    // The outcome is either the reply object or the exception, handed on untyped.
                    val outcome = try {
                        client.vpnHeartbeat(currentSession, generationAtSend)
                    } catch (failure: Exception) {
                        failure
                    }
                    runCatching {
                        worker.execute {
                            inFlight = false
                            applyHeartbeat(activeGeneration, guard, startedAt, outcome)
                        }
                    }
                }
            } catch (e: Exception) {
                // On an unexpected error, the tick only checks for silence.
                runCatching { if (activeGeneration == generation && guard.expired()) closeForSilence(activeGeneration) }
            }
        }, interval, interval, TimeUnit.SECONDS)
        watchSilence(activeGeneration, guard)
    }

    // Checks run in order: a "stop" directive; then, for failures without "wait", taken-over or
    // 401/409; then silence; then a "reconnect" directive. A 409 carrying "wait" therefore skips
    // the terminal branch.
    private fun applyHeartbeat(active: Long, guard: VpnSilenceGuard, startedAt: Long, outcome: Any?) {
        try {
            if (active != generation || tunnel == null) return
            val directive = when (outcome) {
                is JsonObject -> VpnRecoveryDirective.read(outcome)
                is GrnCloudClient.Failure -> VpnRecoveryDirective(outcome.recoveryAction,
                    outcome.retryAfterSeconds)
                else -> VpnRecoveryDirective()
            }
            if (directive.action == "stop") {
                disconnectNow((outcome as? Throwable)?.let(VpnContract::message) ?: "Tu acceso a GRN VPN ha terminado.")
                return
            }
            if (outcome is GrnCloudClient.Failure && directive.action != "wait") {
                if (outcome.code == "vpn_taken_over") {
                    disconnectNow(VpnContract.message(outcome))
                    return
                }
                if (outcome.status == HttpURLConnection.HTTP_UNAUTHORIZED || outcome.status == HttpURLConnection.HTTP_CONFLICT) {
                    disconnectNow("Tu acceso a GRN VPN ha terminado.")
                    return
                }
            }
            // Closes when a confirmed reply is rejected by guard.confirm(startedAt), or whenever
            // the guard has expired, whatever the outcome.
            if (outcome is JsonObject && heartbeatConfirmed(outcome)
                && !guard.confirm(startedAt) || guard.expired()) {
                closeForSilence(active)
                return
            }
            if (directive.action == "reconnect") {
                requestRecovery(afterSeconds = directive.retrySeconds)
            }
        } catch (e: Exception) {
            runCatching { if (active == generation && guard.expired()) closeForSilence(active) }
        }
    }

    private fun watchSilence(active: Long, guard: VpnSilenceGuard) {
        // Wakes at the guard's remaining time, clamped to 1 ms..60 s; with 10 minutes left, it
        // wakes after 60 s and reschedules. The chain ends when the generation changes or the
        // tunnel is gone.
        silenceWatch = worker.schedule({
            try {
                if (active != generation || tunnel == null) return@schedule
                if (guard.expired()) {
                    closeForSilence(active)
                } else {
                    watchSilence(active, guard)
                }
            } catch (e: Exception) {
                if (active == generation) watchSilence(active, guard)
            }
        }, guard.remainingMs().coerceIn(1L, 60_000L), TimeUnit.MILLISECONDS)
    }

    private fun closeForSilence(active: Long) {
        if (active != generation) return
        disconnectNow(SILENCE_MESSAGE)
    }

    fun disconnect() {
        // Cancelled on the caller's thread so that the poller and queued connects see it at once;
        // the worker then closes without cancelling again.
        recovery.cancel()
        worker.execute { disconnectNow("Desconectada", cancelIntent = false) }
    }

    private fun disconnectNow(message: String, cancelIntent: Boolean = true) {
        // Cancels any pending reconnect unless the caller has already done so.
        if (cancelIntent) recovery.cancel()
        cancelSupervision()
        // A pending close retry is superseded by this call.
        closeRetry?.cancel(false)
        closeRetry = null
        // If OpenVPN does not confirm the stop, shows the closing message and repeats the whole
        // disconnect after retryMillis.
        if (!stopTunnel()) {
            publish(VpnStatus(VpnState.FAILED, CLOSING_MESSAGE))
            scheduleClose(message)
            return
        }
        // Only the plain "Desconectada" message counts as DISCONNECTED; every other message is
        // published as FAILED.
        publish(VpnStatus(if (message == "Desconectada") VpnState.DISCONNECTED else VpnState.FAILED, message))
        releaseOrRecover()
    }

    private fun cancelSupervision() {
        // Bumping first makes already queued heartbeat and silence tasks see a mismatch, even if
        // they slip past the cancel.
        generation++
        heartbeat?.cancel(false)
        heartbeat = null
        silenceWatch?.cancel(false)
        silenceWatch = null
    }

    private fun scheduleClose(message: String) {
        closeRetry = worker.schedule({
            closeRetry = null
            disconnectNow(message)
        }, retryMillis, TimeUnit.MILLISECONDS)
    }

    private fun stopTunnel(): Boolean {
        val active = tunnel ?: return true
        // An exception from stop counts as not stopped; the fields are cleared only after a
        // confirmed stop.
        val stopped = runCatching { active.stop() }.getOrDefault(false)
        if (stopped) {
            tunnel = null
            if (connectedTunnel === active) connectedTunnel = null
        }
        return stopped
    }

    private fun releaseOrRecover(nextDelay: Long = retryMillis) {
        // A single release worker owns the lease exchange, so concurrent
        // requests never revoke leases on different threads.
        if (releasing) return
        releasing = true
        leaseNetwork.execute {
            // Counts as released only with no tunnel, a successful reconcile and a releasePending
            // that did not throw; otherwise a backed-off retry is scheduled.
            val released = tunnel == null &&
                runCatching { reconcileRecordedTunnel(profileDir, processes) }.getOrDefault(false) &&
                runCatching { releasePending(clientFactory(device, credentials.get().ownerToken)) }.isSuccess
            runCatching {
                worker.execute {
                    releasing = false
                    if (!released && !closed) recoverRelease(nextDelay)
                }
            }
        }
    }

    private fun recoverRelease(delayMillis: Long) {
        releaseRetry?.cancel(false)
        // Doubles the delay within retryMillis..60 s. With 5 s, a start of 0 gives 5 s, then 10,
        // 20, 40, and a cap of 60 s.
        val followingDelay = (delayMillis * 2).coerceIn(retryMillis, 60_000L)
        releaseRetry = worker.schedule({
            releaseRetry = null
            try {
                // The retry is skipped while a tunnel exists or a connect runs, or when no lease
                // is recorded.
                if (tunnel != null || connecting) return@schedule
                if (credentials.pendingLease() == null && session == null) return@schedule
                releaseOrRecover(followingDelay)
            } catch (e: Exception) {
                if (!closed) recoverRelease(followingDelay)
            }
        }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun releasePending(client: GrnCloudClient) {
        // The stored pending lease takes precedence over the in-memory session.
        val active = credentials.pendingLease() ?: session ?: return
        try {
            client.vpnDisconnect(active)
        } catch (failure: GrnCloudClient.Failure) {
            // 400, 404 and 409 are taken to mean the lease is already gone, so the local record is
            // still cleared. Other failures propagate and keep it for a retry.
            if (failure.status !in listOf(400, 404, 409)) throw failure
        }
        credentials.savePendingLease(null)
        session = null
    }

    override fun close() {
        recovery.cancel()
        // Set before submitting, so tasks checking closed or valid() stop taking new action.
        closed = true
        if (!runCatching {
            // Waits up to 15 s for the worker to close the tunnel.
            worker.submit { disconnectNow("Desconectada", cancelIntent = false) }.get(15, TimeUnit.SECONDS)
        }.isSuccess || tunnel != null) {
            // Stops the tunnel directly on a bounded helper thread when the
            // worker did not finish closing it.
            val stopper = Thread({ runCatching { tunnel?.stop() } }, "grn-vpn-close")
            stopper.isDaemon = true
            stopper.start()
            // Waits up to 20 s for the helper thread.
            runCatching { stopper.join(20_000) }
        }
        leaseNetwork.shutdown()
        // A graceful shutdown lets an already queued lease release run for up to 65 s before the
        // other pools are interrupted.
        runCatching { leaseNetwork.awaitTermination(65, TimeUnit.SECONDS) }
        worker.shutdownNow()
        network.shutdownNow()
    }

    companion object {
        const val RECONNECTING_MESSAGE = "Reconectando la VPN…"
        const val AUTH_MESSAGE = "La VPN ha rechazado el acceso dos veces. Vuelve a conectar más tarde."
        const val RETRIES_MESSAGE = "No se pudo recuperar la VPN tras cinco intentos. Vuelve a conectar más tarde."
        const val SILENCE_MESSAGE = "La VPN se ha desconectado porque no se pudo confirmar la conexión con GRN durante 45 minutos."
        const val CLOSING_MESSAGE = "Cerrando la VPN: OpenVPN aún no ha confirmado el cierre. Se reintentará en unos segundos."
        /**
         * Also used as a marker: connectionFailed compares failure messages against it.
         */
        const val ORPHAN_MESSAGE = "Hay una conexión anterior de OpenVPN de GRN que no se ha podido cerrar. Ciérrala desde OpenVPN o reinicia el equipo y vuelve a intentarlo."
    }
}
