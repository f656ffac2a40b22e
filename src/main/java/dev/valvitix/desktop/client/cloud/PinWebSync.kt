/*
 * Exchanges list pin state with a cloud "pin-sync" call and applies the commands it returns
 * through the vault. Each step sends the vault's sync report plus the outcomes recorded in the
 * previous round, parses up to 100 returned commands into ListPinCommand values, and hands valid
 * ones to the vault. Outcomes stay in results between calls, so a command's result reaches the
 * server on the next request. The supported flag records whether the backend rejected the
 * operation. step is synchronized, and body runs only inside it, so results is touched by one
 * caller at a time.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.valvitix.core.security.ListPinCommand
import dev.valvitix.core.security.ListPinVault
import java.math.BigDecimal
import kotlin.math.floor

/** Pin sync with the cloud: every command is vault-verified, targets are capped. */
class PinWebSync(
    private val vault: ListPinVault,
    private val deviceId: () -> String,
) {
    /**
     * Per list id, the command revision and either the code from applyRemote or "invalid_payload";
     * a later command for the same list overwrites the value but keeps the entry's original
     * position.
     */
    private val results = LinkedHashMap<String, Pair<Long, String>>()
    /** null = unknown (never attempted); false = backend without the capability. */
    @Volatile
    var supported: Boolean? = null
        private set

    @Synchronized
    fun step(calls: ManagementCalls, listIds: List<String>): Int {
        if (supported == false) return 0 // backend does not support pin sync
        var applied = 0
        // At most two round trips, and the second runs only if the first applied a command, so
        // those outcomes are reported at once; e.g. one applied command gives a second call, zero
        // gives none.
        repeat(2) {
            val response = try {
                calls.call("pin-sync", body(listIds))
            } catch (failure: GrnCloudClient.Failure) {
                // Returns applied rather than 0 because a rejection in the second round still
                // counts commands applied in the first; any other failure propagates to the
                // caller.
                if (failure.status == 400 && failure.code == "invalid_operation") {
                    supported = false
                    return applied
                }
                throw failure
            }
            supported = true
            // Results are cleared only after the request carrying them succeeded; if the call
            // throws they remain and are sent again next time.
            results.clear()
            // A missing or non-array "commands" value ends the step with no further round.
            val commands = response["commands"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return applied
            var changed = false
            for (element in commands.take(MAX_COMMANDS)) {
                // Entries that are not objects are skipped and produce no result.
                val fields = element.takeIf { it.isJsonObject }?.asJsonObject?.let { toMap(it) } ?: continue
                val parsed = ListPinCommand.parse(fields, deviceId())
                when (parsed) {
                    is ListPinCommand.Parsed.Ok -> {
                        val command = parsed.command
                        // The second argument tells the vault whether the command's list is among
                        // the ids the caller passed in.
                        val code = vault.applyRemote(command, command.listId in listIds)
                        results[command.listId] = command.revision to code
                        if (code == "applied") { applied++; changed = true }
                    }
                    // An invalid command is still answered with "invalid_payload", but only when
                    // its listId is valid and its revision is a non-negative whole number within
                    // the cap toMap uses; e.g. 4.0 is recorded as 4, while 4.5 or -1 are dropped
                    // silently.
                    ListPinCommand.Parsed.Invalid -> {
                        val listId = fields["listId"] as? String
                        val revision = (fields["revision"] as? Number)?.toDouble()
                        if (listId != null && ListPinCommand.isValidListId(listId) && revision != null &&
                            revision >= 0 && revision == floor(revision) &&
                            revision <= 9.007199254740991E15
                        ) {
                            results[listId] = revision.toLong() to "invalid_payload"
                        }
                    }
                }
            }
            if (!changed) return applied
        }
        return applied
    }

    /**
     * Builds the protocol-2 request: the report's "complete" flag, at most 100 list entries and at
     * most 100 pending results.
     */
    private fun body(listIds: List<String>): JsonObject {
        val status = vault.syncReport(listIds)
        return JsonObject().apply {
            addProperty("protocol", 2)
            addProperty("complete", status.complete)
            add("lists", JsonArray().apply {
                status.items.take(100).forEach { item ->
                    add(JsonObject().apply {
                        addProperty("id", item.listId)
                        addProperty("rev", item.revision)
                        addProperty("protected", item.protected)
                        addProperty("requireOnOpen", item.requireOnOpen)
                        val salt = item.salt
                        val hash = item.hash
                        // Salt and hash are sent together or not at all.
                        if (salt != null && hash != null) {
                            addProperty("salt", salt)
                            addProperty("hash", hash)
                        }
                    })
                }
            })
            add("results", JsonArray().apply {
                results.entries.take(100).forEach { (listId, outcome) ->
                    add(JsonObject().apply {
                        addProperty("id", listId)
                        addProperty("rev", outcome.first)
                        addProperty("code", outcome.second)
                    })
                }
            })
        }
    }

    companion object {
        private const val MAX_COMMANDS = 100

        /**
         * Flattens a command object: JSON null becomes null, booleans and strings pass through,
         * numbers become Long or Double, nested arrays or objects stay as JsonElement.
         */
        internal fun toMap(json: JsonObject): Map<String, Any?> = json.entrySet().associate { (key, value) -> key to value.primitive() }

        private fun JsonElement.primitive(): Any? {
            if (!isJsonPrimitive) return if (isJsonNull) null else this
            val primitive = asJsonPrimitive
            return when {
                primitive.isBoolean -> primitive.asBoolean
                // Whole numbers within the cap become Long, anything else Double; e.g. 3.0 strips
                // to scale 0 and gives 3L, 1E+3 gives 1000L, 2.5 stays 2.5.
                primitive.isNumber -> {
                    val number = primitive.asBigDecimal
                    if (number.stripTrailingZeros().scale() <= 0 && number.abs() <= BigDecimal.valueOf(9007199254740991L)) number.toLong() else number.toDouble()
                }
                else -> primitive.asString
            }
        }
    }
}
