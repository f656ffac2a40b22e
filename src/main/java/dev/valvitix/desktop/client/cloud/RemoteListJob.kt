/*
 * Turns one cloud command object into a RemoteListJob, checking fields per operation. Any missing
 * field, wrong JSON type or failed require makes parse return null instead of throwing.
 */
package dev.valvitix.desktop.client.cloud

import com.google.gson.JsonObject
import dev.valvitix.desktop.client.SavedCatalogSource
import java.math.BigDecimal

/** Remote list operation parsed from a cloud command; toString keeps the payload out of logs. */
data class RemoteListJob(
    val op: String,
    val sourceId: String?,
    val name: String?,
    val source: SavedCatalogSource?,
    val expectedFingerprint: String?,
    val pinRevision: Long? = null,
) {
    override fun toString(): String = "RemoteListJob($op, [redacted])"

    companion object {
        /**
         * The only accepted op values; anything else fails parse.
         */
        val OPERATIONS = setOf("add", "edit", "rename", "delete", "refresh")

        fun parse(command: JsonObject, expectedFingerprint: String?): RemoteListJob? = runCatching {
            val op = command["op"].asString
            require(op in OPERATIONS)
            // Every op except add must carry a sourceId matching the pattern: "list-legacy" or
            // "list-" followed by 24 lowercase hex digits.
            val sourceId = if (op == "add") null else command["sourceId"].asString.also {
                require(Regex("list-(legacy|[0-9a-f]{24})").matches(it))
            }
            // add and rename need a name of 1 to 80 characters after trimming, with no control
            // characters.
            val name = if (op == "add" || op == "rename") command["name"].asString.trim().also {
                require(it.none(Char::isISOControl) && it.isNotEmpty() && it.length <= 80)
            } else null
            val source = if (op == "add" || op == "edit") {
                val sourceJson = command.getAsJsonObject("source")
                val kind = sourceJson["kind"].asString
                require(kind in setOf("m3u", "xtream"))
                // For xtream, trailing slashes are also removed, and username and password are
                // required.
                val address = sourceJson["address"].asString.trim().let { if (kind == "xtream") it.trimEnd('/') else it }
                if (kind == "xtream") {
                    SavedCatalogSource(kind, address, sourceJson["username"].asString, sourceJson["password"].asString)
                } else {
                    SavedCatalogSource(kind, address)
                }
            } else null
            // pinRevision is optional: absent, null, non-numeric, negative, fractional or over-cap
            // values give null without failing the job; e.g. 7 or 7.0 give 7L, 7.5 gives null.
            val pinRevision = command["pinRevision"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asBigDecimal?.let {
                if (it.signum() >= 0 && it.stripTrailingZeros().scale() <= 0 && it <= BigDecimal.valueOf(9007199254740991L)) it.toLong() else null
            }
            RemoteListJob(op, sourceId, name, source, expectedFingerprint, pinRevision)
        }.getOrNull()
    }
}
