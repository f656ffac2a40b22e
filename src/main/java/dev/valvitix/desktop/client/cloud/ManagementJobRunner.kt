/*
 * Runs one remote management job per call to step: it claims the job, checks it against a local
 * snapshot, applies it through the executor and reports a terminal code back. Each step first
 * closes any receipt left unacknowledged by an earlier step. It then claims a job and resolves a
 * replayed id from its stored receipt, defers the job if the executor is busy, or validates and
 * runs it. The receipts store is the state shared across steps. A receipt is always written before
 * finish is called, and the acknowledged copy is written only after finish returns.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Claims, runs and acknowledges at most one remote management job per step. A receipt is written `running`
 * before the job is applied, so a crash is reported `interrupted` on the next step, and a heartbeat keeps the
 * lease alive while the job runs.
 */
class ManagementJobRunner(
    private val receipts: ManagementReceipts,
    private val executor: RemoteListExecutor,
    private val heartbeatMillis: Long = 15_000L,
    private val nonce: () -> String = {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }
    },
    /**
     * Checked before a parsed job is applied. Return a code to end the job, or null to let it run.
     */
    private val pinGate: (RemoteListJob) -> String? = { null },
) {
    // Returned when a job reached a terminal code in this step; name is the human-readable target,
    // if one was found.
    data class Outcome(val op: String, val code: String, val name: String?)

    fun step(
        calls: ManagementCalls,
        snapshot: () -> JsonObject,
        onApplying: (op: String) -> Unit = {},
    ): Outcome? {
        // Stranded receipts are closed before anything new is claimed. One still running or
        // lacking a code becomes interrupted; otherwise its stored code is sent again.
        receipts.unacknowledged()?.let { stranded ->
            val receipt = stranded.deepCopy()
            if (stranded["state"]?.asString == "running" || !receipt.has("code")) {
                receipt.addProperty("code", "interrupted")
            }
            receipt.addProperty("state", "terminal")
            receipts.put(receipt)
            finish(calls, receipt, snapshot())
        }

        val before = snapshot()
        // While the snapshot reports pendingLocal as true, no job is claimed.
        if (before["pendingLocal"]?.asBoolean == true) return null

        // With the default generator, the nonce is 32 hex characters from 16 random bytes.
        val claimed = calls.call("claim", JsonObject().apply { addProperty("nonce", nonce()) })
        val job = (claimed["job"] as? JsonObject) ?: return null
        val id = job["id"].asString
        val digest = job["digest"].asString
        val lease = job["lease"].asString
        val command = job.getAsJsonObject("command") ?: JsonObject()
        val op = command["op"]?.takeIf { it.isJsonPrimitive }?.asString ?: "invalid"

        // The claimed id already has a receipt. The new lease replaces the stored one so that
        // finish uses it. A changed digest means conflict; a matching digest keeps the stored code
        // unless the row was running or had no code.
        receipts.get(id)?.let { known ->
            val receipt = known.deepCopy()
            receipt.addProperty("lease", lease)
            receipt.addProperty("ack", false)
            if (known["digest"]?.asString != digest) {
                receipt.addProperty("code", "conflict")
            } else if (known["state"]?.asString == "running" || !receipt.has("code")) {
                // A row that never reached a terminal write is treated as interrupted.
                receipt.addProperty("code", "interrupted")
            }
            receipt.addProperty("state", "terminal")
            receipts.put(receipt)
            finish(calls, receipt, snapshot())
            return Outcome(op, receipt["code"].asString, null)
        }

        // A busy executor gets a defer call and no receipt, so the job can be claimed again later.
        if (executor.busy()) {
            calls.call("defer", JsonObject().apply {
                addProperty("id", id)
                addProperty("lease", lease)
            })
            return null
        }

        val expected = job["expectedFingerprint"]?.takeIf { it.isJsonPrimitive }?.asString
        val parsed = RemoteListJob.parse(command, expected)
        var code: String? = if (parsed == null) "invalid" else null
        // Ops other than add must name a listed source whose fingerprint equals expected; a
        // missing source or a mismatch is a conflict.
        if (parsed != null && op != "add") {
            val listed = find(before, parsed.sourceId)
            if (listed == null || listed["fingerprint"]?.asString != expected) {
                code = "conflict"
            }
        }
        if (code == null && parsed != null) {
            // A throwing gate ends the job as invalid rather than failing the step.
            code = try { pinGate(parsed) } catch (error: Throwable) { "invalid" }
        }
        // Prefers the name in the command, then the source's name in the pre-run snapshot.
        val humanTarget = parsed?.name ?: parsed?.sourceId?.let { find(before, it)?.get("name")?.asString }

        // Persist the opening receipt before touching the world: a crash mid-run is then detectable.
        val receipt = JsonObject().apply {
            addProperty("id", id)
            addProperty("digest", digest)
            addProperty("lease", lease)
            addProperty("state", "running")
        }
        receipts.put(receipt)
        // Daemon thread, so it never keeps the process alive. The first beat comes after one full
        // interval, and runCatching keeps a failed beat from cancelling the schedule.
        val beater = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "grn-management-heartbeat").apply { isDaemon = true }
        }
        beater.scheduleWithFixedDelay({
            runCatching {
                calls.call("heartbeat", JsonObject().apply {
                    addProperty("id", id)
                    addProperty("lease", lease)
                })
            }
        }, heartbeatMillis, heartbeatMillis, TimeUnit.MILLISECONDS)
        try {
            var target = parsed?.sourceId ?: ""
            if (code == null) {
                onApplying(op)
                val result = runCatching {
                    // The not-null assertion holds because code is only null here when parse
                    // succeeded; any executor exception becomes internal.
                    executor.execute(parsed!!)
                }.getOrElse { RemoteListResult("internal") }
                code = result.code
                // For add, the result's target is used, else the one id new since the pre-run
                // snapshot, else empty.
                if (op == "add") target = result.target ?: newId(before, snapshot()) ?: ""
            }
            // Success on add or edit is reported as saved.
            if (code == "success" && op in setOf("add", "edit")) code = "saved"
            val after = snapshot()
            receipt.addProperty("state", "terminal")
            receipt.addProperty("code", code)
            receipt.addProperty("resultTarget", target)
            receipt.addProperty("resultFingerprint", find(after, target)?.get("fingerprint")?.asString.orEmpty())
            receipts.put(receipt)
            finish(calls, receipt, after)
            return Outcome(op, code!!, humanTarget)
        } finally {
            // Stops the heartbeat on every exit, including exceptions.
            beater.shutdownNow()
        }
    }

    private fun finish(calls: ManagementCalls, receipt: JsonObject, snapshot: JsonObject) {
        calls.call("finish", JsonObject().apply {
            addProperty("id", receipt["id"].asString)
            addProperty("lease", receipt["lease"].asString)
            addProperty("code", receipt["code"].asString)
            addProperty("resultTarget", receipt["resultTarget"]?.asString.orEmpty())
            addProperty("resultFingerprint", receipt["resultFingerprint"]?.asString.orEmpty())
            add("snapshot", snapshot)
        })
        // If the finish call throws, this is skipped and the next step resends the receipt.
        receipts.put(receipt.deepCopy().apply { addProperty("ack", true) })
    }

    private fun find(snapshot: JsonObject, id: String?): JsonObject? {
        if (id == null) return null
        // A snapshot with no lists array finds nothing.
        return snapshot.getAsJsonArray("lists")
            ?.map { it.asJsonObject }
            ?.firstOrNull { it["id"]?.asString == id }
    }

    // First id present after but not before; before {a,b} and after {a,b,c} gives c, and no new id
    // gives null.
    private fun newId(before: JsonObject, after: JsonObject): String? {
        val old = before.getAsJsonArray("lists")
            ?.map { it.asJsonObject["id"].asString }?.toSet() ?: emptySet()
        return after.getAsJsonArray("lists")
            ?.map { it.asJsonObject["id"].asString }?.firstOrNull { it !in old }
    }
}
