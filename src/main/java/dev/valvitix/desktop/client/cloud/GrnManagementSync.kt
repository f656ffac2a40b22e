/*
 * Periodically reports the desktop's saved-list snapshot to a management service and applies the
 * remote jobs it queues. Every cycle started by start, request or reactivate runs on one daemon
 * worker thread, so cycles never overlap, while the volatile state field lets other threads read
 * the latest State. A cycle checks the remote block status, enrolls once per process and reports
 * after that, runs the PIN step, and then drains queued jobs through ManagementJobRunner. It
 * publishes a State at each visible step. A remote block or a management_erased failure is saved
 * as a local setting, and every later cycle stops early until reactivate clears that setting.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject

import dev.valvitix.core.security.ListPinSync
import dev.valvitix.desktop.client.I18n
import dev.valvitix.desktop.client.SavedListRecord

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Outbound management bridge: the desktop periodically reports its list
 * snapshot and pulls remote jobs.
 */
class GrnManagementSync(
    private val lists: () -> List<SavedListRecord>?,
    private val onState: (State) -> Unit,
    private val account: GrnAccount = GrnAccount,
    private val executor: RemoteListExecutor? = null,
    private val freshLists: () -> List<SavedListRecord>? = lists,
    private val onJob: (ManagementJobRunner.Outcome) -> Unit = {},
    private val pins: PinWebSync? = null,
    private val isPinProtected: (String) -> Boolean = { false },
    private val pinRevision: (String) -> Long? = { null },
) {
    // Most publishes build a fresh State, so any field that is not set falls back to its default;
    // a failure State, for example, resets connected to false and lastSync to 0.
    data class State(
        val connected: Boolean = false,
        val checking: Boolean = false,
        val message: String = "Conectando la gestión web…",
        val blocked: Boolean = false,
        val lastSync: Long = 0,
        val canReactivate: Boolean = false,
    )

    // The runner exists only when an executor was supplied; without one, a cycle ends after the
    // PIN step.
    private val runner: ManagementJobRunner? by lazy {
        executor?.let {
            ManagementJobRunner(account.receipts, it, pinGate = ::pinGate)
        }
    }

    /**
     * Rejection reason for a remote job under the PIN contract, or null if it
     * may run.
     */
    internal fun pinGate(job: RemoteListJob): String? {
        // A job without a sourceId is never rejected by this gate.
        val target = job.sourceId ?: return null
        // Only edit jobs can treat a list as protected, so other ops pass listProtected false and
        // no local revision.
        val protected = job.op == "edit" && isPinProtected(target)
        // serverSupportsPin is false whenever no PinWebSync was supplied.
        return ListPinSync.jobRejection(
            job.op,
            listProtected = protected,
            markRevision = job.pinRevision,
            localRevision = if (protected) pinRevision(target) else null,
            serverSupportsPin = pins?.supported == true,
        )
    }
    // A single thread serializes scheduled, requested and reactivation work; as a daemon it does
    // not keep the JVM alive.
    private val worker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "grn-management").apply { isDaemon = true }
    }
    // Written on the worker thread and read from others, such as the UI, so it must be volatile.
    @Volatile
    var state: State = State()
        private set

    /** First enrollment per desktop process; later cycles only report. */
    private var enrolledThisRun = false

    // State is assigned before the callback, so onState observers that read state see the same
    // value.
    private fun publish(next: State) {
        state = next
        onState(next)
    }

    // The first cycle runs after 5 seconds; the delay counts from the end of the previous cycle.
    fun start(periodSeconds: Long = 60) {
        worker.scheduleWithFixedDelay(::synchronizeOnce, 5, periodSeconds, TimeUnit.SECONDS)
    }

    fun request() { worker.execute(::synchronizeOnce) }
    // Interrupts a running cycle and drops queued ones; after this the executor rejects start and
    // request with RejectedExecutionException.
    fun close() { worker.shutdownNow() }

    // "1" means blocked; reactivate writes "0".
    private fun blockedLocally(): Boolean =
        I18n.setting("management_blocked") == "1"

    internal fun synchronizeOnce() {
        // A null list source skips the cycle without publishing anything.
        val current = lists() ?: return
        publish(state.copy(checking = true))
        try {
            val client = account.client()
            // A failed status call yields null, which counts as not blocked remotely, so only the
            // local flag can block.
            val status = runCatching { client.call("management-status") }.getOrNull()
            val blocked = status?.get("blocked")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
            if (blocked) I18n.saveSetting("management_blocked", "1")
            // When only the local flag blocks, blocked is false, so reactivation is never offered.
            if (blocked || blockedLocally()) {
                val canReactivate = status?.get("canReactivate")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val request = status?.get("requestId")?.takeIf { it.isJsonPrimitive }?.asString
                // For example, blocked and canReactivate both true with a 32-character lowercase
                // hex requestId gives true; an uppercase or 31-character id gives false.
                val reactivationAvailable = blocked && canReactivate && request != null && Regex("[a-f0-9]{32}").matches(request)
                publish(
                    State(
                        message = REMOVED,
                        blocked = true,
                        canReactivate = reactivationAvailable,
                    ),
                )
                return
            }
            val snapshot = ManagementSnapshot.build(current, account.savedListLimit(), ManagementSnapshot::catalogReady)
            // If enroll throws, the flag stays false and the next cycle tries enrollment again.
            if (!enrolledThisRun) {
                client.call("enroll", JsonObject().apply {
                    addProperty("key", account.credentials.get().webKey)
                    addProperty("version", account.appVersion)
                    add("snapshot", snapshot)
                })
                enrolledThisRun = true
            } else {
                client.call("report", JsonObject().apply { add("snapshot", snapshot) })
            }
            publish(State(connected = true, message = "Gestión web sincronizada.", lastSync = System.currentTimeMillis()))
            // Adapts the client so the PIN step and the runner share the same call path.
            val calls = ManagementCalls { op, payload -> client.call(op, payload) }
            /* The PIN contract runs before any queued job; its failures are
             * ignored here. */
            pins?.let { pinSync ->
                runCatching {
                    // Uses fresh list ids when they are available and falls back to the cycle's
                    // starting lists.
                    pinSync.step(calls, (freshLists() ?: current).map { it.id })
                }
            }
            val jobRunner = runner ?: return
            // A lambda, so each job's snapshot is rebuilt after that job's change instead of
            // reusing the earlier snapshot.
            val snapshotAfterJob = {
                ManagementSnapshot.build(freshLists() ?: current, account.savedListLimit(), ManagementSnapshot::catalogReady)
            }
            /* Drain up to five queued jobs in one cycle. */
            for (poll in 1 until 6) {
                // The trailing lambda is handed to step as a callback that publishes an
                // in-progress state.
                val outcome = jobRunner.step(calls, snapshotAfterJob) {
                    publish(State(connected = true, checking = true, message = "Aplicando un cambio desde webpanel.example…", lastSync = System.currentTimeMillis()))
                } ?: break
                // Outcome codes that are not listed fall through to the generic failure message.
                val outcomeMessage = when (outcome.code) {
                    "success", "saved" -> "Cambio aplicado desde webpanel.example."
                    "conflict", "changed" -> "La lista cambió en este equipo; vuelve a hacer el cambio en webpanel.example."
                    "busy" -> "GRN estaba ocupado; vuelve a intentarlo en webpanel.example."
                    "limit" -> "Has alcanzado el límite de listas de tu edición."
                    PIN_REQUIRED -> "Esa lista tiene PIN: para cambiar su conexión hay que escribir su PIN en webpanel.example."
                    else -> "No se pudo aplicar el cambio de webpanel.example en este equipo."
                }
                publish(State(connected = true, message = outcomeMessage, lastSync = System.currentTimeMillis()))
                // onJob is called after the message for that outcome has been published.
                onJob(outcome)
            }
        } catch (failure: GrnCloudClient.Failure) {
            // On erasure the block is persisted, and any unacknowledged receipt is marked terminal
            // and acknowledged; receipt errors are ignored.
            if (failure.code == "management_erased") {
                I18n.saveSetting("management_blocked", "1")
                runCatching {
                    account.receipts.unacknowledged()?.let { prepared ->
                        account.receipts.put(prepared.apply {
                            addProperty("state", "terminal")
                            addProperty("ack", true)
                        })
                    }
                }
            }
            publish(State(
                message = if (failure.code == "management_erased") REMOVED
                else "No se pudo sincronizar la gestión web. Se volverá a comprobar; tus listas siguen disponibles.",
                blocked = failure.code == "management_erased",
            ))
        } catch (_: Exception) {
            // Other errors publish a generic, unblocked state and leave the local block flag
            // unchanged.
            publish(State(message = "No se pudo sincronizar la gestión web. Se volverá a comprobar; tus listas siguen disponibles."))
        }
    }

    /**
     * Confirms the server-side reactivation when the account is blocked, clears
     * the local block and resumes syncing.
     */
    fun reactivate(done: (Boolean) -> Unit) {
        // Runs on the worker, so it never overlaps a sync cycle.
        worker.execute {
            val success = runCatching {
                publish(state.copy(checking = true))
                val client = account.client()
                val status = client.call("management-status")
                // If the server is not blocked, only the local flag is cleared; any failed check,
                // require or call makes success false.
                if (status.get("blocked")?.asBoolean == true) {
                    check(status.get("canReactivate")?.asBoolean == true)
                    val request = status.get("requestId").asString
                    require(Regex("[a-f0-9]{32}").matches(request))
                    client.call("management-reactivate", JsonObject().apply {
                        addProperty("requestId", request)
                        addProperty("confirmed", true)
                    })
                }
                // check fails when saveSetting returns false, so the local flag must really be
                // written before success.
                check(I18n.saveSetting("management_blocked", "0"))
                // Reset so the next cycle enrolls again instead of only reporting.
                enrolledThisRun = false
            }.isSuccess
            // The follow-up cycle runs on the worker before done is called.
            if (success) synchronizeOnce()
            else publish(state.copy(checking = false, message = REACTIVATE_FAILED))
            done(success)
        }
    }

    companion object {
        /** Message shown once web management has been removed. */
        const val REMOVED = "La gestión web se ha desactivado a petición del titular. Tus listas locales y tu licencia se conservan. Si había un cambio en curso, su cierre debe confirmarse antes de reactivar el acceso."
        /** Outcome code of a job rejected for a PIN-protected list. */
        const val PIN_REQUIRED = "pin_required"
        /**
         * Published when reactivate fails; the other State fields keep their previous values.
         */
        const val REACTIVATE_FAILED = "No se pudo reactivar la gestión web. Sigue desactivada; puedes volver a intentarlo."
    }
}
