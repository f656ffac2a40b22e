package dev.valvitix.core.security

/**
 * The PIN record for one protected list: its [salt] and [hash], plus the failed-attempt
 * lockout state. [toString] is deliberately redacted so no accidental log can leak the record.
 */
class ListPinRecord(
    val salt: ByteArray,
    val hash: ByteArray,
    val failedAttempts: Int = 0,
    val blockedUntilMillis: Long = 0L,
    /** Re-prompt on every open of this list. */
    val requireOnOpen: Boolean = false,
) {
    init {
        // Salt must be 16 bytes and hash 32; decode checks the same sizes first, so bad stored
        // text gives null instead of throwing here.
        require(salt.size == ListPin.SALT_BYTES && hash.size == ListPin.KEY_BYTES)
        // The counter stays within 0..4, so building a record with a fifth failure throws.
        require(failedAttempts in 0 until ListPin.MAX_FAILED_ATTEMPTS && blockedUntilMillis >= 0L)
    }

    internal fun copyWith(
        failedAttempts: Int,
        blockedUntilMillis: Long,
    ): ListPinRecord = ListPinRecord(salt, hash, failedAttempts, blockedUntilMillis, requireOnOpen)

    fun withRequireOnOpen(requireOnOpen: Boolean): ListPinRecord = ListPinRecord(
        salt, hash, failedAttempts, blockedUntilMillis, requireOnOpen,
    )

    override fun toString(): String = "ListPinRecord(redacted)"
}
