package dev.valvitix.core.security

import dev.valvitix.core.util.Hex
import java.security.MessageDigest

/**
 * Pure rules for the list-pin sync contract:
 *
 *  * [stamp] — the per-list revision proof derived from the PIN salt and hash.
 *  * [jobRejection] — the fail-closed gate for guarded jobs on a protected list.
 */
internal object ListPinSync {
    const val APPLIED = "applied"
    const val INVALID = "invalid_payload"
    const val STORAGE = "storage"
    const val NO_PIN = "no_pin"
    const val STALE = "stale"
    const val CONFLICT = "conflict"
    const val UNKNOWN_LIST = "unknown_list"

    /** Pin-sync protocol version this client implements. */
    const val PROTOCOL = 2

    /** Rejection reason for a guarded job on a protected list without a matching pin mark. */
    const val PIN_REQUIRED = "pin_required"

    private val GUARDED = setOf("edit", "inspect")

    /** `hex(SHA-256(salt ‖ hash))[0,32)`. */
    fun stamp(salt: ByteArray, hash: ByteArray): String {
        // A new digest on each call, because MessageDigest instances are not safe to share across
        // threads.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(salt)
        digest.update(hash)
        // 32 hex chars keep the first 16 of the 32 digest bytes.
        return Hex.encode(digest.digest()).substring(0, 32)
    }

    /**
     * Returns a rejection reason ([PIN_REQUIRED], or `"invalid"` when the server lacks
     * pin support) to surface as a job failure, or null to proceed.
     */
    fun jobRejection(
        op: String,
        listProtected: Boolean,
        markRevision: Long?,
        localRevision: Long?,
        serverSupportsPin: Boolean,
    ): String? {
        // Other operations and unprotected lists always pass.
        if (op !in GUARDED || !listProtected) return null
        // Protected: access is allowed only by a cached pin mark whose revision still
        // matches the stored one. Anything else is rejected (fail-closed).
        if (markRevision == null || localRevision == null || markRevision != localRevision) {
            // A missing mark, a missing revision and a mismatch all get the same answer. "invalid"
            // is a literal and differs from INVALID ("invalid_payload").
            return if (serverSupportsPin) PIN_REQUIRED else "invalid"
        }
        return null
    }
}
