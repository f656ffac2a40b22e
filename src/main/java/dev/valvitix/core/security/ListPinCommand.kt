/*
 * Turns a field map into a checked per-list PIN sync command. parse checks the protocol version, a
 * deviceId equal to this device ignoring case, the list id format and the revision range, then the
 * fields each op needs. set needs the fixed algorithm and iteration count, exact-length hex salt
 * and hash, and requireOnOpen. option needs only requireOnOpen, and remove needs nothing more. Any
 * failed check returns Parsed.Invalid instead of throwing. toString leaves out the salt and hash.
 */
package dev.valvitix.core.security

import kotlin.math.abs
import kotlin.math.floor

/**
 * Comando de sincronización del PIN por lista. Sólo lleva un verificador PBKDF2 (sal + hash),
 * nunca el PIN en claro.
 */
class ListPinCommand private constructor(
    val listId: String,
    val revision: Long,
    val op: Op,
    internal val salt: ByteArray?,
    internal val hash: ByteArray?,
    val requireOnOpen: Boolean?,
) {
    enum class Op { SET, REMOVE, OPTION }

    override fun toString(): String = "ListPinCommand($op, revision=$revision, redacted)"

    /**
     * Call this only on SET commands, whose salt and hash are non-null; on REMOVE or OPTION the !!
     * throws NullPointerException.
     */
    internal fun stamp(): String = ListPinSync.stamp(salt!!, hash!!)

    sealed interface Parsed {
        class Ok(val command: ListPinCommand) : Parsed
        object Invalid : Parsed
    }

    companion object {
        const val PROTOCOL = 1
        /**
         * Equals 2^53 − 1, so every revision in range converts to a double and back without loss.
         */
        const val MAX_REVISION = 9_007_199_254_740_991L
        const val ALGORITHM = "pbkdf2-sha1"

        fun isValidListId(id: String): Boolean = LIST_ID.matches(id)

        fun parse(fields: Map<String, Any?>, ownDeviceId: String): Parsed {
            // A missing or non-numeric v gives null and fails. A missing deviceId gives null,
            // which never equals ownDeviceId.
            return if (integer(fields["v"]) != PROTOCOL.toLong()) Parsed.Invalid
            else if (
                !(fields["deviceId"] as? String).equals(ownDeviceId, ignoreCase = true)
            ) Parsed.Invalid
            else {
                val listId = fields["listId"] as? String ?: return Parsed.Invalid
                if (!isValidListId(listId)) return Parsed.Invalid
                val revision = integer(fields["revision"]) ?: return Parsed.Invalid
                // Zero and negative revisions are rejected.
                if (revision !in 1..MAX_REVISION) return Parsed.Invalid
                when (fields["op"]) {
                    "set" -> {
                        if (fields["algorithm"] != ALGORITHM) return Parsed.Invalid
                        // The count must equal the one derive always uses; a double 120000.0 still
                        // passes through integer.
                        if (integer(fields["iterations"]) != ListPin.ITERATIONS.toLong()) return Parsed.Invalid
                        // Requires exactly 32 lowercase hex characters for the salt and 64 for the
                        // hash.
                        val salt = unhex(fields["salt"] as? String, ListPin.SALT_BYTES)
                            ?: return Parsed.Invalid
                        val hash = unhex(fields["hash"] as? String, ListPin.KEY_BYTES)
                            ?: return Parsed.Invalid
                        // Must be an actual Boolean; the string "true" fails the cast.
                        val required = fields["requireOnOpen"] as? Boolean ?: return Parsed.Invalid
                        Parsed.Ok(
                            ListPinCommand(listId, revision, Op.SET, salt, hash, required)
                        )
                    }
                    "remove" ->
                        Parsed.Ok(
                            ListPinCommand(listId, revision, Op.REMOVE, null, null, null)
                        )
                    "option" -> {
                        val required = fields["requireOnOpen"] as? Boolean ?: return Parsed.Invalid
                        Parsed.Ok(
                            ListPinCommand(listId, revision, Op.OPTION, null, null, required)
                        )
                    }
                    else -> Parsed.Invalid
                }
            }
        }

        private val LIST_ID = Regex("[A-Za-z0-9._:-]{1,128}")

        // Accepts only whole numbers exactly representable as a double.
        private fun integer(value: Any?): Long? {
            val number = value as? Number ?: return null
            // For example, 3.0 passes and becomes 3, 3.5 fails the floor check, and 1e16 is over
            // the bound.
            val double = number.toDouble()
            return if (
                double.isNaN() || double.isInfinite() || double != floor(double) ||
                abs(double) > MAX_REVISION.toDouble()
            ) {
                null
            } else {
                number.toLong()
            }
        }

        private fun unhex(text: String?, bytes: Int): ByteArray? {
            if (text == null || text.length != bytes * 2) return null
            // Uppercase hex digits are rejected.
            if (text.any { it !in '0'..'9' && it !in 'a'..'f' }) return null
            return ByteArray(bytes) { index ->
                text.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
    }
}
