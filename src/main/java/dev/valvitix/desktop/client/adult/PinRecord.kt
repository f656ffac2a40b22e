package dev.valvitix.desktop.client.adult

/**
 * Represents one persisted adult-PIN credential record.
 *
 * Stays as a simple data holder; all validation is explicit and caller-invoked,
 * and all secret-bearing arrays are redacted from [toString].
 */
class PinRecord(val configured: Boolean, val revision: ByteArray, val clockFloorMillis: Long, val attempts: Int, val blockedUntilMillis: Long, val salt: ByteArray = ByteArray(0), val hash: ByteArray = ByteArray(0)) {
    /**
     * Validates persistence and policy invariants for the stored record.
     *
     * Throws [IllegalStateException] when any invariant is violated.
     */
    fun validate() {
        // Unconfigured records carry no salt, hash or attempts. The floor is capped so that floor
        // + 60_000 cannot overflow.
        check(revision.size == 16 && clockFloorMillis in 0..(Long.MAX_VALUE - AdultPinService.COOLDOWN_MILLIS)); check(attempts in 0..5); if (configured) check(salt.size == 16 && hash.size == 32) else check(salt.isEmpty() && hash.isEmpty() && attempts == 0)
        // The block exists only at exactly 5 attempts and ends 60_000 ms after the floor, e.g.
        // floor 1_000 gives 61_000.
        check(if (attempts == 5) blockedUntilMillis == clockFloorMillis + AdultPinService.COOLDOWN_MILLIS else blockedUntilMillis == 0L)
    }

    fun destroy() { revision.fill(0); salt.fill(0); hash.fill(0) }

    /** Redacts secret material from diagnostics. */
    override fun toString() = "PinRecord(redacted)"
}
